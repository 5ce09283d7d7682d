package stubs.sso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.traxis.UserAgent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a fresh sign-in stand-in for each test, and the app's SSO host preference pointed at
 * it (set after the Application is created, as the app's start does).
 */
public final class SsoServer {

    private SsoServer() {
    }

    /** Starts a stand-in with the account of sso-account.properties; close it after the test. */
    public static SsoStandIn start(Context context) {
        try {
            SsoStandIn server = new SsoStandIn();
            server.start(0);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("pref_key_sso_host", server.host()).commit();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts SSO (the Volley queue the app starts once per process) afresh for this test's
     * Application, stopping the queue an earlier test started, with the device and user agent its
     * requests send, as QLVision.onCreate does.
     */
    public static void initSso(Application application) {
        try {
            Field instance = SSO.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            SSO previous = (SSO) instance.get(null);
            if (previous != null) {
                previous.getRequestQueue().stop();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SSO.init(application);
        AuthManager.init(application);
        UserAgent.init(application);
    }

    /** Runs the main looper until the condition holds (replies are delivered there), or fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("no reply from the sign-in stand-in within 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
