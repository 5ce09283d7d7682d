/*
 * Turns a log entry into a LOG-group message of type DEBUG. It reuses CrashMessage's text and
 * debug info and adds a tag and a level to the data JSON.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public class LogMessage extends CrashMessage {
    private String tag;
    private Protocol.MC.LogLevel level;

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.LOG;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Protocol.MC.LogLevel getLevel() {
        return level;
    }

    public void setLevel(String level) {
        // Parses the string through LogLevel.fromString; it must be called before toDataJson,
        // which reads level.level.
        this.level = Protocol.MC.LogLevel.fromString(level);
    }

    public LogMessage() {
        super(Protocol.MC.MessageType.DEBUG);
    }

    @Override
    public JSONObject toDataJson() {
        JSONObject message = super.toDataJson();
        JsonUtils.safePut(message, "tag", tag);
        JsonUtils.safePut(message, "level", level.level);
        return message;
    }
}
