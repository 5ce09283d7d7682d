package stubs.sso;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.traxis.UserAgent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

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
     * Application, with the device and user agent its requests send, as QLVision.onCreate does.
     */
    public static void initSso(Application application) {
        clear(SSO.class, "INSTANCE");
        SSO.init(application);
        AuthManager.init(application);
        UserAgent.init(application);
    }

    /**
     * Stops the stand-in and drops the once-per-process SSO queue and AuthManager (device) the test
     * started, so the next test starts them for its own Application.
     */
    public static void stop(SsoStandIn server) {
        server.close();
        clear(SSO.class, "INSTANCE");
        clear(AuthManager.class, "INSTANCE");
        clear(AuthManager.class, "DEVICE");
    }

    private static void clear(Class<?> holder, String name) {
        try {
            Field field = holder.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof SSO) {
                ((SSO) value).getRequestQueue().stop();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
