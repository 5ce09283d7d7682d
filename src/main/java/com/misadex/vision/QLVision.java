/*
 * Application class that builds the dependency component, installs a default font, clears stored
 * environment host settings, waits for SSL setup, then initializes the app's singletons and
 * registers itself for activity lifecycle callbacks. Counts of started and stopped activities
 * decide foreground and background: the first start after all activities have stopped brings the
 * EMP client up, and stops catching up with starts cancel token refresh and shut the client down.
 * Each resume hands the current profile and subscriber tokens to two refresh timers, which request
 * a new token 30 seconds before expiry and reschedule from the response. A memory trim handler and
 * a suspension broadcast receiver stay registered for the process lifetime.
 */
package com.misadex.vision;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDex;

import ch.brironex.tv.core.di.CoreModule;
import ch.brironex.tv.core.di.DaggerLegacyComponent;
import ch.brironex.tv.core.di.LegacyComponent;
import ch.brironex.tv.core.di.LegacyModule;
import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.inhome.InHomeDiscovery;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.RefreshTokenRequest;
import com.misadex.vision.traxis.ActivityLog;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.UserAgent;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.login.LoginMessageActivity;
import com.misadex.vision.ui.player.EMPClientFactory;
import com.misadex.vision.util.LanguageUtils;
import com.misadex.vision.util.bootstrap.SSLSetupTask;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.danlew.android.joda.JodaTimeAndroid;

public class QLVision extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Mirrors BuildConfig.RELEASE_BUILD, which is true here.
     */
    public static final boolean IS_RELEASE_BUILD = BuildConfig.RELEASE_BUILD;

    private static final String TAG = QLVision.class.getSimpleName();

    /**
     * Set once in onCreate and returned by component(); null until then.
     */
    private static LegacyComponent legacyComponent;

    /**
     * Both timers are created with the application object, each starting its own Timer thread, and
     * are driven by onActivityResumed and onActivityStopped.
     */
    private final BaseTokenRefreshTimer mProfileTokenRefreshTimer = new ProfileTokenRefreshTimer();

    private final BaseTokenRefreshTimer mSubscriberTokenRefreshTimer = new SubscriberTokenRefreshTimer();

    private final Config mConfig = new Config();

    /**
     * Captures the JVM default at construction; setLocale replaces it only when the requested
     * language differs from the configuration.
     */
    private Locale mLocale = Locale.getDefault();

    /**
     * Counts of onActivityStarted and onActivityStopped calls; when they are equal, no activity is
     * started.
     */
    private int started = 0;

    private int stopped = 0;

    private ServiceSuspensionReceiver mServiceSuspensionReceiver = new ServiceSuspensionReceiver();

    private MemoryCallbacksHandler mMemoryCallbacksHandler;

    /**
     * Assigned in onCreate after injection, so getInstance() returns null before that point.
     */
    private static QLVision instance;

    /**
     * SystemClock.elapsedRealtime milliseconds, counted since boot including deep sleep, taken at
     * the very start of onCreate.
     */
    private static long sLaunchTime;


    /**
     * Source-only annotation over int constants, so the values are plain ints at runtime and
     * Config has to map unknown numbers itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Environment {
        int PRODUCTION = 0;
        int ALPHA      = 1;
        int STAGING    = 2;
    }

    /**
     * Returns the static component built in onCreate; it is null if called before that.
     */
    public static LegacyComponent component(Context context) {
        QLVision application = (QLVision) context.getApplicationContext();
        return legacyComponent;
    }

    public static QLVision getInstance() {
        return instance;
    }

    public static long getLaunchTime() {
        return sLaunchTime;
    }

    @Override
    public void onCreate() {
        // Recorded before super.onCreate so that all of the startup work below comes after the
        // launch time.
        sLaunchTime = SystemClock.elapsedRealtime();
        super.onCreate();

        // The component is built and injected into this object before instance is assigned, so
        // getInstance() only returns an object that has already been injected.
        legacyComponent = DaggerLegacyComponent.builder().legacyModule(new LegacyModule(this))
            .coreModule(new CoreModule(this)).build();

        legacyComponent.inject(this);
        instance = this;

        // Installs a global view inflation interceptor so inflated text views default to the
        // GloberSemiBold font unless the fontPath attribute sets another.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/GloberSemiBold.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        mMemoryCallbacksHandler = new MemoryCallbacksHandler();
        // Registered for the process lifetime and removed in onTerminate.
        registerComponentCallbacks(mMemoryCallbacksHandler);

        // Removes the stored host and environment id keys on every launch, so anything Config.save
        // wrote does not survive a restart; mEnvironment itself stays PRODUCTION.
        mConfig.reset(this);

        // Startup blocks until SSL setup completes, so it finishes before the components in
        // initComponents start. If interrupted or the task fails, the error is logged and startup
        // continues.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A single-thread executor runs the one task; take() blocks until it completes and get()
        // rethrows any failure of the task as ExecutionException.
        ExecutorCompletionService completor = new ExecutorCompletionService(executor);
        completor.submit(new SSLSetupTask(this));
        try {
            completor.take().get();
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
        } catch (ExecutionException e) {
            Crashlytics.logException(e);
        } finally {
            // Shutting down lets the worker thread end once the task is done, whether or not it
            // failed.
            executor.shutdown();
        }

        // Runs only after the SSL wait; crash reporting setup comes last.
        initComponents();
        initCrashreporting();
    }

    private void initComponents() {
        ThemeService.init(this);

        JodaTimeAndroid.init(this);
        Traxis.init(this);
        SSO.init(this);
        AuthManager.init(this);
        UserAgent.init(this);
        ActivityLog.init(this);
        // Lifecycle callbacks are registered after AuthManager.init, since onActivityResumed calls
        // AuthManager.getInstance().
        registerActivityLifecycleCallbacks(this);
        // Each broadcast with this action opens the service-suspended message screen; the receiver
        // is unregistered in onTerminate.
        registerReceiver(mServiceSuspensionReceiver, new IntentFilter("ch.yuu.tv.SERVICE_SUSPENSION"));
    }
    private void initCrashreporting() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Comparing from the literal side makes a missing setting (null) count as false; only the
        // exact string "true" turns analytics collection off.
        if ("true".equals(Settings.System.getString(getContentResolver(), "firebase.test.lab"))) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(mServiceSuspensionReceiver);
        unregisterComponentCallbacks(mMemoryCallbacksHandler);
        super.onTerminate();
        // Discovery is stopped after the receiver and memory callbacks are removed and the
        // superclass has run.
        InHomeDiscovery.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app locale to the application context whenever the device configuration
        // changes.
        LanguageUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by a locale-adjusted one before attaching, so resources
        // resolve in that locale from the start; MultiDex.install follows because it needs the
        // attached base context.
        super.attachBaseContext(LanguageUtils.updateLocale(base));
        MultiDex.install(this);
    }

    public void setEnvironment(int environment) {
        // Leaves mConfig untouched in this build; only a warning is logged.
        Log.w(TAG, "Environment cannot be changed in release build");
    }

    public boolean isProductionEnvironment() {
        // True while Config stays on PRODUCTION; reset in onCreate does not alter mEnvironment,
        // and only Config.setEnvironment changes it.
        return mConfig.isProductionEnvironment();
    }

    public void setLocale(String language) {
        final Configuration config = getBaseContext().getResources().getConfiguration();
        Locale configLocale = getConfigurationLocale(config);

        Log.d(TAG, "setLocale(language=" + language + ") current=" + mLocale + ", config.locale=" + configLocale);
        // Compares only the language code. Example: configuration de and language fr switch
        // mLocale, the default locale and the configuration to fr; language de, empty or null
        // leaves all three as they are.
        if (!Strings.isNullOrEmpty(language) && !configLocale.getLanguage().equals(language)) {
            mLocale = new Locale(language);
            Locale.setDefault(mLocale);
            config.setLocale(mLocale);
        }
    }

    private Locale getConfigurationLocale(Configuration config) {
        // API 24 and up keeps a LocaleList, so its first, highest-priority entry is used; older
        // releases have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        } else {
            return config.locale;
        }
    }

    /* **********************************************************************
     * Activity Lifecycle Callbacks (ActivityLifecycleCallbacks)
     *
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "ActivityLifecycle.onActivityCreated: " + activity.toString());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "ActivityLifecycle.onActivityStarted: " + activity.toString());

        Log.d(TAG, String.format("started (%d) = stopped (%d)", started, stopped));
        // Post-increment compares before this start is counted. With started 2 and stopped 2 this
        // start brings the app to the foreground, and started becomes 3.
        if(started++ == stopped) {
            // Switching activities does not land here: the next activity starts before the
            // previous one stops, so with started 1 and stopped 0 the new start makes started 2
            // and the later stop only brings stopped to 1.
            Log.i(TAG, "QLVision => foreground, check network, start discovery of inhome");

            //Start EMP client
            EMPClientFactory.getClientInstance(activity);

        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "ActivityLifecycle.onActivityResumed: " + activity.toString());

        // Runs on every resume; schedule ignores a token whose expiry is already scheduled, so
        // repeated resumes do not restart the timer, and a null token cancels it.
        TokenInfo profileTokenInfo = AuthManager.getInstance().getProfileToken();
        TokenInfo subscriberTokenInfo = AuthManager.getInstance().getSubscriberToken();

        mProfileTokenRefreshTimer.schedule(profileTokenInfo);
        mSubscriberTokenRefreshTimer.schedule(subscriberTokenInfo);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "ActivityLifecycle.onActivityPaused: " + activity.toString());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "ActivityLifecycle.onActivityStopped: " + activity.toString());
        stopped++;

        // When stops catch up with starts the app is treated as backgrounded. Refresh timers are
        // cancelled and the EMP client is shut down until the next foreground start.
        if(started == stopped) {
            Log.i(TAG, "QLVision => background, resetting token auto-refresh timer");
            mProfileTokenRefreshTimer.cancel();
            mSubscriberTokenRefreshTimer.cancel();

            EMPClientFactory.shutdownClient();

            // Only the activity whose stop caused the transition is told, and only if it is a
            // QLVActivity.
            if(activity instanceof QLVActivity) {
                ((QLVActivity) activity).onAppToBackground();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "ActivityLifecycle.onActivityDestroyed: " + activity.toString());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /* **********************************************************************
     * Internal
     *
     */

    private static class Config {
        /**
         * Starts as PRODUCTION and changes only through setEnvironment, which load calls.
         */
        private int mEnvironment = Environment.PRODUCTION;

        /**
         * Values 0 to 2 are kept; any other number is logged and replaced by PRODUCTION, e.g. 5
         * becomes 0.
         */
        void setEnvironment(@Environment int environment) {
            switch (environment) {
                case Environment.PRODUCTION:
                case Environment.ALPHA:
                case Environment.STAGING:
                    break;
                default:
                    Log.e(TAG, "Unknown environment - using production");
                    environment = Environment.PRODUCTION;
            }

            Log.d(TAG, "Environment changed to: " + environmentToString(environment));
            mEnvironment = environment;
        }

        boolean isProductionEnvironment() {
            return (mEnvironment == Environment.PRODUCTION);
        }

        void load(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as 0, which is PRODUCTION.
            int environment = prefs.getInt("prefs_key_application_config_id", 0);
            setEnvironment(environment);
        }

        /**
         * Writes the three host strings from resources that match mEnvironment, plus the
         * environment id; apply() commits in the background without blocking.
         */
        void save(Context context) {
            String traxis = null;
            String verimatrix = null;
            String sso = null;

            switch (mEnvironment) {
                case Environment.PRODUCTION:
                    traxis = context.getString(R.string.traxis_server_prod);
                    verimatrix = context.getString(R.string.verimatrix_server_prod);
                    sso = context.getString(R.string.sso_server_prod);
                    break;
                case Environment.ALPHA:
                    traxis = context.getString(R.string.traxis_server_alpha);
                    verimatrix = context.getString(R.string.verimatrix_server_alpha);
                    sso = context.getString(R.string.sso_server_alpha);
                    break;
                case Environment.STAGING:
                    traxis = context.getString(R.string.traxis_server_stage);
                    verimatrix = context.getString(R.string.verimatrix_server_stage);
                    sso = context.getString(R.string.sso_server_stage);
                    break;
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("pref_key_traxis_host", traxis);
            editor.putString("pref_key_verimatrix_host", verimatrix);
            editor.putString("pref_key_sso_host", sso);
            editor.putInt("prefs_key_application_config_id", mEnvironment);
            editor.apply();
        }

        void reset(Context context) {
            // Removes the same four keys that save writes.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove("pref_key_traxis_host");
            editor.remove("pref_key_verimatrix_host");
            editor.remove("pref_key_sso_host");
            editor.remove("prefs_key_application_config_id");
            editor.apply();
        }

        /**
         * Used only for logging; numbers outside 0 to 2 give UNKNOWN.
         */
        private String environmentToString(@Environment int environment) {
            switch (environment) {
                case Environment.PRODUCTION:
                    return "PRODUCTION";
                case Environment.ALPHA:
                    return "ALPHA";
                case Environment.STAGING:
                    return "STAGING";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * Holds at most one pending refresh task per timer, keyed by the expiry it was scheduled for,
     * so the same token is not scheduled twice.
     */
    private abstract static class BaseTokenRefreshTimer {

        /**
         * Declared above mTimer because the timer's thread name reads it during field
         * initialization.
         */
        protected final String mTag = this.getClass().getSimpleName();

        /**
         * Each schedule needs a new task object, since a TimerTask that was cancelled or has
         * already run cannot be scheduled again.
         */
        protected abstract BaseTokenRefreshTimerTask createTimerTask(TokenInfo tokenInfo);

        private final Timer mTimer = new Timer(QLVision.TAG + "." + mTag);

        private BaseTokenRefreshTimerTask mTokenRefreshTimerTask;

        /**
         * Expiry of the token currently scheduled, or -1 when nothing is scheduled.
         */
        private long mExpires = -1;

        public void schedule(TokenInfo tokenInfo) {
            // A missing token clears any pending refresh.
            if(tokenInfo == null) {
                cancel();
                return;
            }

            // Unlocked fast path; the same check repeats inside the lock before anything changes.
            if(mExpires == tokenInfo.getExpiresAt())
                return;

            synchronized (this) {
                if(mExpires == tokenInfo.getExpiresAt())
                    return;

                // The old task is cancelled first, so a new token replaces the pending refresh
                // instead of adding a second one.
                cancel();

                // A token that cannot be refreshed leaves nothing scheduled and mExpires at -1, so
                // the next schedule call goes through cancel again.
                if (tokenInfo.isRefreshable()) {
                    // Fires 30 seconds before expiry: expiresAt 1,000,000 ms gives a run at
                    // 970,000 ms; a time already in the past makes the task run at once.
                    Date expiryDate = new Date(tokenInfo.getExpiresAt() - (30 * 1000));

                    Log.d(mTag, "Scheduling token refresh at " + expiryDate.toString() + getClass().getName());
                    mTokenRefreshTimerTask = createTimerTask(tokenInfo);
                    mTimer.schedule(mTokenRefreshTimerTask, expiryDate);
                    mExpires = tokenInfo.getExpiresAt();
                }
            }
        }

        /**
         * Also called by schedule while it holds the same lock; synchronized is reentrant, so that
         * nesting is allowed.
         */
        public void cancel() {
            Log.d(mTag, "Canceling token refresh timer task");
            synchronized (this) {
                if(mTokenRefreshTimerTask != null) {
                    mTokenRefreshTimerTask.cancel();
                }
                // purge drops cancelled tasks from the timer queue; resetting mExpires lets the
                // next schedule accept any token.
                mTimer.purge();
                mExpires = -1;
            }
        }

        /**
         * An inner, not static, class, so run can call the owning timer's schedule and read its
         * mTag.
         */
        protected abstract class BaseTokenRefreshTimerTask extends TimerTask {

            private TokenInfo mToken;

            public BaseTokenRefreshTimerTask(TokenInfo token) {
                mToken = token;
            }

            protected abstract void resolveToken(TokenInfo tokenInfo);

            @Override
            public void run() {
                // Checked again when the task runs; a non-refreshable token makes the task do
                // nothing.
                if (mToken.isRefreshable()) {
                    Log.d(mTag, "Refreshing token");
                    RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(mToken.getRefreshToken(), new Response.Listener<TokenInfo>() {
                        @Override
                        public void onResponse(TokenInfo tokenInfo) {
                            // On success the new token is handed to the subclass first and then
                            // scheduled, which chains the next refresh 30 seconds before its
                            // expiry.
                            resolveToken(tokenInfo);
                            schedule(tokenInfo);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // Any refresh failure, from either timer, logs the profile out and
                            // opens the login screen.
                            AuthManager.getInstance().logoutProfile();
                            QLVision.getInstance().startActivity(LoginActivity.createIntent());
                        }
                    });
                    // The request is only queued here; the listeners run later, when the response
                    // arrives.
                    SSO.add(refreshTokenRequest);
                }
            }
        }
    }

    private static class ProfileTokenRefreshTimer extends BaseTokenRefreshTimer {

        private ProfileTokenRefreshTimer() {
            super();
        }

        @Override
        protected BaseTokenRefreshTimerTask createTimerTask(TokenInfo tokenInfo) {
            return new ProfileTokenRefreshTimerTask(tokenInfo);
        }

        private class ProfileTokenRefreshTimerTask extends BaseTokenRefreshTimerTask {

            public ProfileTokenRefreshTimerTask(TokenInfo token) {
                super(token);
            }

            @Override
            public void resolveToken(TokenInfo tokenInfo) {
                // The new token is applied only when it is non-null and the profile context has
                // user info, which is cast to Profile.
                AuthContext authContext = AuthManager.getInstance().getProfileContext();
                if (tokenInfo != null && authContext.userInfo != null) {
                    AuthManager.getInstance().authenticateProfile((Profile) authContext.userInfo, tokenInfo);
                }
            }
        }
    }

    private static class SubscriberTokenRefreshTimer extends BaseTokenRefreshTimer {

        private SubscriberTokenRefreshTimer() {
            super();
        }

        @Override
        protected BaseTokenRefreshTimerTask createTimerTask(TokenInfo tokenInfo) {
            return new SubscriberTokenRefreshTimerTask(tokenInfo);
        }

        private class SubscriberTokenRefreshTimerTask extends BaseTokenRefreshTimerTask {

            public SubscriberTokenRefreshTimerTask(TokenInfo token) {
                super(token);
            }

            @Override
            public void resolveToken(TokenInfo tokenInfo) {
                // Applies the new token only when it is non-null and the subscriber context has an
                // id.
                AuthContext authContext = AuthManager.getInstance().getSubscriberContext();
                if (tokenInfo != null && authContext.id != null) {
                    AuthManager.getInstance().authenticateSubscriber(authContext.id, tokenInfo);
                }
            }
        }
    }

    /**
     * Only TRIM_MEMORY_UI_HIDDEN is acted on, shutting the EMP client down once the UI is hidden;
     * other trim levels, configuration changes and low memory are ignored.
     */
    private class MemoryCallbacksHandler implements ComponentCallbacks2 {

        @Override
        public void onTrimMemory(int level) {
            switch (level) {
                case TRIM_MEMORY_UI_HIDDEN:
                    EMPClientFactory.shutdownClient();
                    break;
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onLowMemory() {

        }
    }

    private static class ServiceSuspensionReceiver extends BroadcastReceiver {
        private static final String TAG = QLVision.class.getSimpleName() + "$ServiceSuspensionReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Service suspension broadcast received");
            // Each received broadcast opens the service-suspended login message screen.
            context.startActivity(LoginMessageActivity.createIntentForServiceSuspended());
        }
    }
}
