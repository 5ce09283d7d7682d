package com.norvavo.android.common;

import android.util.Log;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug details sent with a crash or a log line: the exception class, its message and the stack
 * trace.
 */
public class DebugInfo {

    String exception;
    String message;
    String stackTrace;

    DebugInfo(String exception, String message, String stackTrace) {
        this.exception = exception;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    /**
     * Null for a null throwable, so log lines without an exception carry no debug info.
     */
    public static DebugInfo fromThrowable(Throwable t) {
        if (t == null) {
            return null;
        }
        return new DebugInfo(t.getClass().getName(), t.getMessage(), Log.getStackTraceString(t));
    }

    /**
     * Debug info given as text: the text is the stack trace.
     */
    public static DebugInfo fromString(String debugInfo) {
        return new DebugInfo(null, null, debugInfo);
    }

    /**
     * Reads what {@link #toJson()} wrote; a null or unreadable text gives null.
     */
    public static DebugInfo fromJsonString(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new DebugInfo(o.optString("exception", null), o.optString("message", null),
                    o.optString("stack_trace", null));
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "exception", exception);
        JsonUtils.safePut(json, "message", message);
        JsonUtils.safePut(json, "stack_trace", stackTrace);
        return json;
    }
}
