package com.norvavo.android.messages;

import com.norvavo.android.protocol.Request;

/**
 * Body of device/messages: the serialized packet, sent as it is.
 */
public class MessagesRequest implements Request {

    private final String packet;

    public MessagesRequest(String packet) {
        this.packet = packet;
    }

    @Override
    public String toJson() {
        return packet;
    }
}
