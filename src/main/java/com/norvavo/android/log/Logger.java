/*
 * Bridges platform integer log levels to protocol log levels and routes log records into the
 * injected client. isLoggable maps the level and compares it with the minimum in the injected
 * bootstrap configuration. putLog normalises the strings, turns the throwable into DebugInfo and
 * passes the record to log. log stamps the current time and hands the record to
 * AbstractClient.putLog, which applies its own permission and level checks against the active
 * session.
 */
package com.norvavo.android.log;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

public class Logger implements LoggerInterface {

    @Override
    public boolean isLoggable(String tag, int level) {
        // Example: level 5 (WARN) maps to WARNING, and that name is checked against the configured
        // minimum.
        Protocol.MC.LogLevel currentLevel = Logger.mapLogLevelFromInt(level);
        BootstrapConfiguration config =  DaggerInjector.get().getBootstrapConfiguration();
        return (BootstrapConfiguration.isLevelAtLeast(currentLevel.level, config.getMinLogLevel()));
    }

    @Override
    public void putLog(String level, String tag, String message, Throwable t) {
        // A null or empty level, tag or message becomes an empty string, so the client never
        // receives null for these three fields.
        Logger.this.log(ensure(level), ensure(tag), ensure(message), DebugInfo.fromThrowable(t));
    }

    /**
     * Non-empty input is returned as the same instance; both null and "" yield "".
     */
    static String ensure(String string) {
        if (string == null || string.length() == 0)
            return "";
        else return string;
    }

    public static final int VERBOSE = android.util.Log.VERBOSE; //2
    public static final int DEBUG = android.util.Log.DEBUG; //3
    public static final int INFO = android.util.Log.INFO; //4
    public static final int WARN = android.util.Log.WARN; //5
    public static final int ERROR = android.util.Log.ERROR; //6
    public static final int ASSERT = android.util.Log.ASSERT; //7

    /**
     * DEBUG has no separate protocol level here and is folded into VERBOSE. Any value outside
     * 2..7, such as 0 or 8, also falls back to VERBOSE instead of failing.
     */
    public static Protocol.MC.LogLevel mapLogLevelFromInt(int level) {
        switch (level) {
            case VERBOSE: return Protocol.MC.LogLevel.VERBOSE;
            case DEBUG: return Protocol.MC.LogLevel.VERBOSE;
            case INFO: return Protocol.MC.LogLevel.INFO;
            case WARN: return Protocol.MC.LogLevel.WARNING;
            case ERROR: return Protocol.MC.LogLevel.ERROR;
            case ASSERT: return Protocol.MC.LogLevel.FATAL;
        }

        return Protocol.MC.LogLevel.VERBOSE;
    }

    /**
     * The timestamp is taken at forwarding time. The client's parameter order puts message before
     * tag.
     */
    void log(String level, String tag, String message, DebugInfo debugInfo) {
        AbstractClient client = DaggerInjector.get().getAbstractClient();
        client.putLog(Common.getCurrentTimestamp(),
                level,
                message,
                tag,
                debugInfo);
    }

}
