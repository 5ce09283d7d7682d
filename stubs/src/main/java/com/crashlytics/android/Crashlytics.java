/*
 * Stand-in for the Crashlytics crash-reporting SDK (not served by any registry): a plain stand-in
 * that keeps what the app hands it in the log instead of sending it to a crash-reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
