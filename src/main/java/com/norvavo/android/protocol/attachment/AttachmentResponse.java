package com.norvavo.android.protocol.attachment;

import org.json.JSONObject;

/**
 * Reply of api/v2/attachments/upload/: where to send the file ("upload_url") and the form fields
 * to send with it ("fields").
 */
public class AttachmentResponse {

    public final String uploadUrl;
    public final JSONObject fields;

    AttachmentResponse(String uploadUrl, JSONObject fields) {
        this.uploadUrl = uploadUrl;
        this.fields = fields;
    }

    public static AttachmentResponse fromJson(JSONObject json) {
        if (json == null) {
            return new AttachmentResponse(null, new JSONObject());
        }
        JSONObject fields = json.optJSONObject("fields");
        return new AttachmentResponse(json.optString("upload_url", null), fields == null ? new JSONObject() : fields);
    }
}
