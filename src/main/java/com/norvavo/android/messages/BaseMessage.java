/*
 * Every message is serialized as a JSON envelope. toJson combines the subclass's group name, the
 * timestamp captured when the object is created, and the subclass-built data object under "data".
 * Subclasses supply getGroup and toDataJson, and requireSendNow defaults to false.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonModel;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public abstract class BaseMessage implements JsonModel {
    /**
     * Set when the object is constructed; setTimestamp overwrites it to report a different time.
     */
    private long timestamp = Common.getCurrentTimestamp();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract Protocol.MC.MessageGroup getGroup();

    public abstract JSONObject toDataJson();

    @Override
    public JSONObject toJson() {
        JSONObject msg = new JSONObject();
        JsonUtils.safePut(msg, "group", getGroup().group);
        JsonUtils.safePut(msg, "timestamp", timestamp);
        JsonUtils.safePut(msg, "data", toDataJson());
        return msg;
    }

    public boolean requireSendNow() {
        return false;
    }

}
