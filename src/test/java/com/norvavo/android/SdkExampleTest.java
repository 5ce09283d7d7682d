package com.norvavo.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.norvavo.android.config.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.norvavo.SdkStandIn;

/**
 * Example: a host application starts the feedback SDK (here in QA mode, as a known tester) against the SDK's
 * stand-in server, and prints what the server received. Run it with
 * {@code mvn -B package -pl app -am -Dtest=SdkExampleTest -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExampleTest {

    @Test
    public void aHostStartsTheSdk() throws Exception {
        try (SdkStandIn server = SdkHost.standIn()) {
            Application host = RuntimeEnvironment.getApplication();

            Configuration configuration = new Configuration.Builder(host)
                    .withAPIKey(SdkHost.API_KEY)          // the application's key, as the vendor issues it
                    .withMode(Applause.Mode.QA)           // MARKET: log in anonymously, send crashes only
                    .withDefaultUser(SdkHost.TESTER)      // log in as this tester without the login dialogs
                    .withServerURL(server.url())          // the stand-in instead of the vendor's server
                    .build();
            Applause.startNewSession(host, configuration);
            Log.i("Example", "host log lines now also go to the SDK");

            SdkHost.await(() -> !server.logins.isEmpty());
            System.out.println("identify: " + server.identifies.get(0));
            SdkStandIn.Login login = server.logins.get(0);
            System.out.println("login as " + login.user + ": " + login.status);
            assertEquals("OK", login.status);
        }
    }
}
