package com.norvavo.android;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.Logger;
import com.norvavo.android.log.LoggerInterface;

/**
 * The SDK's logger for the host app: the same calls as {@link android.util.Log}; once the SDK has
 * started, lines at or above its minimum level also go to the SDK.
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
        LoggerInterface logger = DaggerInjector.getLogger();
        if (logger.isLoggable(tag, priority)) {
            logger.putLog(Logger.mapLogLevelFromInt(priority).level, tag, msg, null);
        }
        return android.util.Log.println(priority, tag, msg);
    }
}
