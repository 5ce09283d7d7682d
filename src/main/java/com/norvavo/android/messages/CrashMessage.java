/*
 * Builds ISSUE-group crash messages whose text comes from a throwable through setMessage. Optional
 * debug info is added to the data JSON under "debug_info" only when it has been set, on top of
 * Message's type, message and tags.
 */
package com.norvavo.android.messages;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public class CrashMessage extends Message {
    private DebugInfo debugInfo = null;

    public CrashMessage() {
        super(Protocol.MC.MessageType.CRASH);
    }

    /**
     * Lets subclasses such as LogMessage pass their own message type.
     */
    protected CrashMessage(Protocol.MC.MessageType type) {
        super(type);
    }

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.ISSUE;
    }

    public void setMessage(Throwable err) {
        // Only one level of cause is unwrapped: a RuntimeException wrapping an IOException with
        // message "disk" yields "java.io.IOException -> disk".
        Throwable rootErr = (err.getCause() != null) ? err.getCause() : err;
        String msg = "";
        if (rootErr instanceof AssertionError) {
            msg = "Assertion Error" + rootErr.getMessage();
        } else {
            msg = rootErr.getClass().getName() + " -> " + rootErr.getMessage();
        }
        setMessage(msg);
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public void setDebugInfo(Throwable error) {
        setDebugInfo(DebugInfo.fromThrowable(error));
    }

    @Override
    public JSONObject toDataJson() {
        JSONObject depth = super.toDataJson();
        if (debugInfo != null) {
            JsonUtils.safePut(depth, "debug_info", debugInfo.toJson());
        }
        return depth;
    }
}
