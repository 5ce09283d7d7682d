package com.norvavo.android.inject;

import android.util.Log;

import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.log.LoggerInterface;

/**
 * Wrapper for Singleton DaggerAppComponent instance for Applause app.
 */
public class DaggerInjector {
    /**
     * Null until start runs. get() returns it unchanged, so code that may run earlier goes through
     * getLogger or getExceptionInterface.
     */
    static DaggerAppComponent component;

    /**
     * Pass in a normal dagger module and initialize
     *
     * @param daggerModule SDK's DaggerModule
     */
    public static void start(DaggerModule daggerModule) {
        // Each call builds a new graph, replacing the previous one and its singletons.
        component = DaggerAppComponent.Initializer.init(daggerModule);
    }

    /**
     * @return the DaggerAppComponent component
     */
    public static DaggerAppComponent get() {
        return component;
    }

    public static LoggerInterface getLogger() {
        if (component ==  null) { //Handle preInitialization case
            return LoggerInterface.NULL_LOGGER;
        }
        return DaggerInjector.get().getLoggerInterface();
    }

    public static CaughtExceptionInterface getExceptionInterface() {
        if (component ==  null) { //Handle preInitialization case
            return CaughtExceptionInterface.NULL;
        }
        return DaggerInjector.get().getCaughtExceptionInterface();
    }

    /**
     * Checks whether Dagger is ready yet
     *
     * @return true if Dagger is ready, false if not
     */
    public static boolean isReady() {
        // Only checks whether start has run.
        if (component == null) {
            Log.d("APPLAUSE", "Guice injector is not ready");
            return false;
        }
        return true;
    }
}
