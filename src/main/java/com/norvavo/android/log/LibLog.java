/*
 * Forwards verbose, debug, info, warning and error messages to android.util.Log only while the
 * client-logging default is on. Each method reads that flag on every call, so switching it takes
 * effect on the next call. While it is off, the message and any throwable are dropped without
 * being formatted or stored.
 */
package com.norvavo.android.log;

import android.util.Log;

import com.norvavo.android.config.Defaults;

/**
 * Thin wrapper around android log functions. 
 * Logging statements will only be performed if client logging is enabled.
 */
public final class LibLog {
    
    /**
     * Static tag the library logs are reported under
     */
    public static final String TAG = "APPLAUSE";

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private LibLog() {}
    
    /**
     * Each pair of overloads differs only in whether a throwable is handed to the platform logger
     * along with the message; the caller's tag is passed through unchanged.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.v(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.v(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.d(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.i(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.w(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (Defaults.CLIENT_LOGGING.getValue())
            Log.e(tag, msg);
    }

}
