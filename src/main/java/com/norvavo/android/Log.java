package com.norvavo.android;

/**
 * The SDK's logger for the host app: the same calls as {@link android.util.Log}.
 */
public final class Log {

    private Log() {}

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg);
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg);
    }

    private static int println(int priority, String tag, String msg) {
        return android.util.Log.println(priority, tag, msg);
    }
}
