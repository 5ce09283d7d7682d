/*
 * Builds the JSON body of the v2 attachment metadata request from an ImageAttachment, describing
 * the file that will be uploaded after it.
 */
package com.norvavo.android.protocol.attachment;

import com.norvavo.android.db.ImageAttachment;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.Request;

import java.io.File;

import org.json.JSONObject;

public class AttachmentRequest implements Request {

    private ImageAttachment attachment;

    public AttachmentRequest(ImageAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();
        // Only the name part of the path is used; building a File does not read the disk.
        File file = new File(attachment.mergedPath);

        JsonUtils.safePut(json, "related_object_id", attachment.issueId);
        // attachment.type must be non-null, or toLowerCase throws.
        JsonUtils.safePut(json, "related_object_type", attachment.type.toLowerCase());
        // The content type comes from the extension alone: "clip.mp4" gives video/mp4, while
        // anything else, including "clip.MP4", gives image/png.
        JsonUtils.safePut(json, "content_type", file.getName().endsWith(".mp4") ? "video/mp4" : "image/png");
        JsonUtils.safePut(json, "number", attachment.id);
        JsonUtils.safePut(json, "filename", file.getName());

        return json.toString();
    }
}
