package com.misadex.vision.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.login.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.sso.SsoStandIn;
import stubs.traxis.TraxisStandIn;

/**
 * The shared app harness: the app as its host starts it, against the stand-in servers.
 *
 * <ul>
 * <li>{@link #sso()}, {@link #traxis()}: the sign-in and Traxis stand-ins, started once per JVM;
 *     {@link #ACCOUNT} is the stand-in's account (sso-account.properties).</li>
 * <li>{@link #launch()}: points the host preferences (which QLVision.onCreate clears) at the stand-ins
 *     and starts the launcher LoginActivity, resumed.</li>
 * <li>{@link #signIn(LoginActivity)}: types the account's user name and password into the login form, presses
 *     the button and waits for the profile chooser.</li>
 * <li>{@link #choose(LoginActivity, String)}: taps the profile row with that nickname.</li>
 * <li>{@link #signInToMain()}: all of the above for the main profile; returns the MainActivity the app starts.</li>
 * <li>{@link #dialog()}: the dialog shown last; {@link #enterPin(String)} types a PIN into the PIN prompt;
 *     {@link #click(View, String)} taps the view showing a text.</li>
 * <li>{@link #next(Class)}: the next activity the app started, created and resumed from its intent
 *     ({@link #startedIntent()}: just the intent; {@link #open(Class, Intent)}: open it); {@link #back(Activity)}:
 *     the user leaves it with the back key; {@link #backTo(Activity, Intent)}: an intent the app started brings
 *     back an activity under it;
 *     {@link #toBackground(Activity)} / {@link #toForeground(Activity)}: the user leaves the app from it and
 *     comes back (or back to it once the activity in front finished).</li>
 * <li>{@link #await(String, BooleanSupplier)}: idles the main looper until the condition holds (60 s at most);
 *     {@link #idle(long)} lets time pass on it.</li>
 * <li>{@link #restart()}: as after a restart of the process (the stored sign-in state is read again).</li>
 * </ul>
 * The stand-ins keep their state for the whole JVM: a test that changes it (a PIN lock, a new profile) uses a
 * profile of its own or puts it back. {@code -Dstart.log=true} prints the app's log.
 */
public final class App {

    public static final Properties ACCOUNT = load();

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();
    private static final Map<Activity, Activity> COVERED = new WeakHashMap<>();

    private static Activity front;
    private static Application process;

    private static SsoStandIn sso;
    private static TraxisStandIn traxis;
    private static ServerSocket relay;

    private App() {
    }

    /** The sign-in stand-in, started on first use. */
    public static synchronized SsoStandIn sso() {
        if (sso == null) {
            try {
                sso = new SsoStandIn();
                sso.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sso;
    }

    /** The Traxis stand-in, started on first use. */
    public static synchronized TraxisStandIn traxis() {
        if (traxis == null) {
            try {
                traxis = new TraxisStandIn();
                traxis.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return traxis;
    }

    /**
     * The new-PIN request goes to a whole address of its own (R.string.pin_reset_url), not to pref_key_sso_host:
     * the JVM's proxy setting sends that address's host through a relay on this machine to the sign-in stand-in.
     */
    private static synchronized void relayNewPinAddress() throws IOException {
        if (relay != null) {
            return;
        }
        String host = URI.create(application().getString(R.string.pin_reset_url)).getHost();
        int port = Integer.parseInt(sso().host().substring(sso().host().lastIndexOf(':') + 1));
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, relay.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(host.equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        daemon(() -> {
            while (true) {
                Socket client = relay.accept();
                daemon(() -> {
                    // the CONNECT request's head, then the stand-in's TLS both ways
                    InputStream in = client.getInputStream();
                    for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
                        last = last << 8 | c;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
                    daemon(() -> server.getInputStream().transferTo(client.getOutputStream()));
                    in.transferTo(server.getOutputStream());
                });
            }
        });
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Points the app at the stand-ins: to be called once the Application exists, before the first request. */
    public static void pointAtStandIns() {
        try {
            relayNewPinAddress();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The device's id (a device always has one; Robolectric's has none).
        Settings.Secure.putString(application().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
        PreferenceManager.getDefaultSharedPreferences(application()).edit()
                .putString("pref_key_sso_host", sso().host())
                .putString("pref_key_traxis_host", traxis().host())
                // the analytics client (a stand-in that sends nothing) is pointed at this machine too
                .putString("pref_key_agama_server_host", "127.0.0.1")
                .commit();
    }

    /** Sets the host preferences and starts the launcher activity, resumed. */
    public static LoginActivity launch() {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        pointAtStandIns();
        bindSingletons(false);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                application().getPackageManager().getLaunchIntentForPackage(application().getPackageName())).setup();
        CONTROLLERS.put(controller.get(), controller);
        front = controller.get();
        return controller.get();
    }

    /** Signs in with the stand-in's account as a user does, and waits for the profile chooser. */
    public static void signIn(LoginActivity login) {
        await("the login form", () -> login.findViewById(R.id.login_id) != null);
        ((TextView) login.findViewById(R.id.login_id)).setText(ACCOUNT.getProperty("login"));
        ((TextView) login.findViewById(R.id.password)).setText(ACCOUNT.getProperty("password"));
        login.findViewById(R.id.action_ok).performClick();
        await("the profile chooser", () -> profileList(login) != null);
    }

    /** Taps the row of the profile with this nickname in the chooser. */
    public static void choose(LoginActivity login, String nickname) {
        AdapterView<ListAdapter> list = profileList(login);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (nickname.equals(((Profile) adapter.getItem(i)).nickname)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no profile " + nickname + " in the chooser");
    }

    /** The dialog shown last (a PIN prompt, an error, a message), once it is showing. */
    public static Dialog dialog() {
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Types a PIN into the PIN prompt shown last, as a user does (a full PIN is submitted at once). */
    public static void enterPin(String pin) {
        Dialog dialog = dialog();
        // the prompt wires its input when it is shown (a message on the main looper)
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup input = dialog.findViewById(R.id.pin);
        for (int i = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof EditText) {
                ((EditText) input.getChildAt(i)).setText(pin);
                return;
            }
        }
        throw new AssertionError("no PIN input in the dialog");
    }

    /** Clicks the shown view with this text in the tree, as a user taps it. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + ": " + Screens.texts(root));
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Launches the app, signs in, chooses the main profile and returns the MainActivity the app starts. */
    public static MainActivity signInToMain() {
        LoginActivity login = launch();
        signIn(login);
        choose(login, ACCOUNT.getProperty("main.nickname"));
        return next(MainActivity.class);
    }

    /**
     * As after a restart of the app's process: the sign-in state is read again from what the app stored
     * (AuthManager.init), and the request queues start afresh.
     */
    public static void restart() {
        bindSingletons(true);
    }

    /**
     * The app's holders (SSO, Traxis, AuthManager) live in statics that QLVision.onCreate fills only once
     * per JVM; a test that follows another one gets them made again for its own Application, and QLVActivity's
     * pending prompts cleared, as a fresh process would.
     */
    private static void bindSingletons(boolean always) {
        Application app = application();
        try {
            for (Class<?> type : new Class<?>[] {SSO.class, Traxis.class, AuthManager.class}) {
                Field instance = type.getDeclaredField("INSTANCE");
                instance.setAccessible(true);
                Object holder = instance.get(null);
                if (holder == null) {
                    continue;
                }
                Field context = type.getDeclaredField(type == AuthManager.class ? "mApplication" : "mContext");
                context.setAccessible(true);
                if (!always && context.get(holder) == app) {
                    continue;
                }
                // cancelled first: a reply of the previous test is then never delivered into this one
                if (holder instanceof SSO) {
                    ((SSO) holder).getRequestQueue().cancelAll(request -> true);
                    ((SSO) holder).getRequestQueue().stop();
                } else if (holder instanceof Traxis) {
                    Traxis.getDefaultQueue().cancelAll(request -> true);
                    Traxis.getDefaultQueue().stop();
                }
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SSO.init(app);
        Traxis.init(app);
        AuthManager.init(app);
        if (app != process) {
            // a new process starts without a PIN or viewing-period prompt pending (QLVActivity's statics)
            process = app;
            try {
                for (String name : new String[] {"sAskForPin", "sPinOverlayShowing", "mExtendedViewingPeriod",
                        "mExtendViewingPeriodDialog"}) {
                    Field field = QLVActivity.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next activity the app starts, and creates and resumes it from the app's intent. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = startedIntent();
        String name = activityName(intent);
        if (!type.getName().equals(name)) {
            throw new AssertionError("the app started " + name + " (" + intent + "), not " + type.getName());
        }
        return open(type, intent);
    }

    /**
     * Opens an activity from an intent the app started, as the device does: the activity in front is paused, the new
     * one is created, started and resumed, then the one it covers is stopped (and destroyed if it finished).
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<?> covered = front != null ? CONTROLLERS.get(front) : null;
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        front = controller.get();
        if (covered != null) {
            COVERED.put(front, covered.get());
            covered.stop();
            if (covered.get().isFinishing()) {
                covered.destroy();
            }
        }
        return controller.get();
    }

    /**
     * The user leaves this activity with the back key: it finishes and is paused, the activity it covered (the
     * first one under it that has not finished) is restarted and resumed, then this one is stopped and destroyed.
     * Returns the activity back in front.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T back(Activity activity) {
        ActivityController<?> closing = CONTROLLERS.get(activity);
        activity.finish();
        closing.pause();
        front = COVERED.get(activity);
        while (front.isFinishing()) {
            front = COVERED.get(front);
        }
        CONTROLLERS.get(front).restart().resume();
        closing.stop().destroy();
        return (T) front;
    }

    /**
     * An intent the app started for an activity already open under the front one (CLEAR_TOP, SINGLE_TOP): the
     * activities above it close and it gets the intent.
     */
    public static <T extends Activity> T backTo(T activity, Intent intent) {
        while (front != activity) {
            back(front);
        }
        CONTROLLERS.get(activity).newIntent(intent);
        return activity;
    }

    /** Waits for the next intent the app starts an activity with. */
    public static Intent startedIntent() {
        Intent[] intent = new Intent[1];
        await("an activity to start", () -> (intent[0] = shadowOf(application()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The activity class an intent of the app starts. */
    public static String activityName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
        return info != null ? info.activityInfo.name : null;
    }

    /** The device is turned (to the qualifiers' orientation) while this activity is in front. */
    public static void turn(Activity activity, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        CONTROLLERS.get(activity).configurationChange();
    }

    /** The user leaves the app from this activity (it is paused and stopped). */
    public static void toBackground(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
    }

    /**
     * The user comes back to this activity (restarted and resumed), as after leaving the app or when the activity in
     * front of it finished (that one is then paused, and stopped and destroyed once this one is resumed).
     */
    public static void toForeground(Activity activity) {
        ActivityController<?> finished = front != activity && front != null && front.isFinishing() ? CONTROLLERS.get(front) : null;
        if (finished != null) {
            finished.pause();
        }
        CONTROLLERS.get(activity).restart().resume();
        front = activity;
        if (finished != null) {
            finished.stop().destroy();
        }
    }

    /** Idles the main looper (where replies are delivered) until the condition holds, or fails after 60 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within 60 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** The app's Traxis requests queued from now on and not yet finished (answered, failed or cancelled). */
    public static Set<Request<?>> openTraxisRequests() {
        Set<Request<?>> open = ConcurrentHashMap.newKeySet();
        Traxis.getDefaultQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.remove(request);
            }
        });
        return open;
    }

    /** Lets this much time pass on the main looper (timers and animations due in it run). */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    private static AdapterView<ListAdapter> profileList(LoginActivity login) {
        AdapterView<ListAdapter> list = (AdapterView<ListAdapter>) login.findViewById(R.id.profile_list);
        return list != null && list.getAdapter() != null && list.isShown() ? list : null;
    }

    private static Properties load() {
        try {
            return SsoStandIn.load("/sso-account.properties");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
