package stubs.traxis;

import android.app.Application;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

/**
 * Test helper: a fresh Traxis stand-in for each test, and the app's Traxis host preference pointed
 * at it (set after the Application is created, as the app's start does).
 */
public final class TraxisServer {

    private TraxisServer() {
    }

    /** Starts a stand-in with the data of traxis-data.json; close it after the test. */
    public static TraxisStandIn start(Application application) {
        try {
            TraxisStandIn server = new TraxisStandIn();
            server.start(0);
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                    .putString("pref_key_traxis_host", server.host()).commit();
            // Traxis keeps the first Application it is given, and reads the host from its
            // preferences; each test has its own Application.
            Field instance = Traxis.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            Traxis.getDefaultQueue().stop();
            instance.set(null, null);
            Traxis.init(application);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request's outcome: the listener and error listener given to the request. */
    public static final class Reply<T> implements Response.Listener<T>, Response.ErrorListener {
        private boolean done;
        private T value;
        private VolleyError error;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }

        /** Queues the request through the app's Traxis holder and waits for its success. */
        public T send(Request<?> request) {
            Traxis.add(request);
            return value();
        }

        /** Queues the request and waits for its failure. */
        public VolleyError fail(Request<?> request) {
            Traxis.add(request);
            return error();
        }

        /** Waits for the success of a request queued elsewhere. */
        public T value() {
            App.await("the reply", () -> done);
            if (error != null) {
                throw new AssertionError("the request failed", error);
            }
            return value;
        }

        /** Waits for the failure of a request queued elsewhere. */
        public VolleyError error() {
            App.await("the reply", () -> done);
            if (error == null) {
                throw new AssertionError("the request succeeded with " + value);
            }
            return error;
        }
    }
}
