/*
 * fromJson reads only the status string. A null object or a missing key leaves status null rather
 * than throwing.
 */
package com.norvavo.android.protocol.identify;

import org.json.JSONObject;

/**
 * Reply of device/identify: {"status"}.
 */
public class IdentifyResponse {

    public final String status;

    IdentifyResponse(String status) {
        this.status = status;
    }

    public static IdentifyResponse fromJson(JSONObject json) {
        return new IdentifyResponse(json == null ? null : json.optString("status", null));
    }
}
