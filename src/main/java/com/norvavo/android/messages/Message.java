/*
 * Holds the type, text and tags shared by the crash, log, feedback and problem messages. It
 * serializes them as the "type", "message" and "tags" fields of the data object that BaseMessage
 * wraps. Subclasses call super.toDataJson and then add or replace fields.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public abstract class Message extends BaseMessage {
    protected Protocol.MC.MessageType type;
    protected String message;
    /**
     * Tags accumulate in insertion order, duplicates are kept, and this class has no way to remove
     * them.
     */
    protected List<String> tags = new ArrayList<>(2);

    public Message(Protocol.MC.MessageType type) {
        this.type = type;
    }

    public Protocol.MC.MessageType getType() {
        return this.type;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addTag(List<String> tags) {
        this.tags.addAll(tags);
    }

    public void addTag(String tag) {
        this.tags.add(tag);
    }

    @Override
    public JSONObject toDataJson() {
        JSONObject data = new JSONObject();
        JsonUtils.safePut(data, "type", this.type.toString());
        JsonUtils.safePut(data, "message", this.message);
        JsonUtils.safePut(data, "tags", this.tags);
        return data;
    }
}
