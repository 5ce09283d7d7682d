package com.norvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.config.key.ApplicationKeyV1;

import org.json.JSONObject;

import java.util.concurrent.Callable;

import stubs.norvavo.SdkStandIn;

/**
 * What the SDK's tests share: an application key, the stand-in server set up for it, a host's
 * configuration pointed at the stand-in, and waiting for the SDK's background work.
 */
final class SdkHost {

    /** A tester registered at the stand-in (QA mode logs in as the default user, without a password). */
    static final String TESTER = "tester@example.com";

    /** A valid key of version 1 for a hosted (SAAS) standard application: "1g<app>g1g1g<checksum>". */
    static final String API_KEY = key("3fa9c0de");

    private SdkHost() {}

    static String key(String app) {
        String unsigned = "1g" + app + "g1g1g";
        return unsigned + new ApplicationKeyV1(new Configuration()).checksumAdler32(unsigned);
    }

    /** The stand-in with the application and the tester, handing out a bootstrap that lets the SDK log at INFO. */
    static SdkStandIn standIn() throws Exception {
        SdkStandIn standIn = new SdkStandIn().application(API_KEY).tester(TESTER, "");
        standIn.bootstrap(new JSONObject()
                .put("permissions", "log")
                .put("configuration", new JSONObject()
                        .put("logging_level", "info")
                        .put("condition_filter", new JSONObject().put("screen", true).put("power", true))));
        standIn.start(0);
        return standIn;
    }

    static Configuration configuration(Application app, Applause.Mode mode, SdkStandIn standIn) {
        return new Configuration.Builder(app)
                .withAPIKey(API_KEY)
                .withMode(mode)
                .withDefaultUser(TESTER)
                .withServerURL(standIn.url())
                .build();
    }

    /** Runs the main looper until the condition holds (or fails after 10 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the SDK");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
