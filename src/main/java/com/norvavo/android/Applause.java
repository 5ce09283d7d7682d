package com.norvavo.android;

import android.content.Context;
import android.util.Log;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.inject.DaggerModule;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;

/**
 * The SDK's entry: a host configures it with a {@link Configuration} and starts a session.
 */
public final class Applause {

    /**
     * QA: identify, log in and report; MARKET: log in anonymously and send crashes only.
     */
    public enum Mode {
        QA,
        MARKET
    }

    private Applause() {}

    /**
     * Builds the graph for the configuration, installs the crash handler (once per process) and
     * schedules the login of the client the mode selects; in QA mode a shake opens the report dialog. An invalid application key starts nothing.
     */
    public static void startNewSession(Context context, Configuration configuration) {
        if (!configuration.isValid()) {
            Log.e(LibLog.TAG, "Invalid application key: the SDK is not started");
            return;
        }
        configuration.applicationKey.apply();
        DaggerInjector.start(new DaggerModule(context, configuration));
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ApplauseUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ApplauseUncaughtExceptionHandler());
        }

        AbstractClient client = DaggerInjector.get().getAbstractClient();
        client.scheduleLogin(configuration.apiKey, DaggerInjector.get().getAppInfo().getVersion());
        if (configuration.mode == Mode.QA) {
            DaggerInjector.get().getShakeDetector().enable();
        }
    }
}
