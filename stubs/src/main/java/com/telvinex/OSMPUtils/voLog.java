/*
 * Stand-in for the video player engine's logger (the engine is not available): formats its message
 * (String.format, when arguments are given) and writes it to the Android log.
 */
package com.telvinex.OSMPUtils;

import android.util.Log;

import java.util.Locale;

public final class voLog {

    private voLog() {
    }

    /** Whether the player's debug output is wanted: the "voLog" tag's level is DEBUG or lower. */
    public static boolean enablePrintLog() {
        return Log.isLoggable("voLog", Log.DEBUG);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}
