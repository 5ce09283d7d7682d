/*
 * Both public uploads meet in upload, which opens a multipart request to the given URL, writes the
 * server's form fields if there are any, then the attachment's merged file under the name file,
 * then the ending. Any I/O, JSON or runtime failure becomes an ApiException, and a request that
 * was created is disconnected whether the upload succeeds or fails.
 */
package com.norvavo.android.util;

import com.norvavo.android.db.ImageAttachment;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.attachment.AttachmentResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

/**
 * Uploads attachment files as multipart forms: to the upload URL a packet reply gave (v1), or to
 * the one the attachment metadata reply gave, with its form fields (v2).
 */
public class Network {

    public void uploadFile(ImageAttachment attachment, FileUploadRequest.FileUploadProgressCallback callback)
            throws ApiInterface.ApiException {
        upload(attachment.uploadUrl, null, attachment, callback);
    }

    public void uploadFilesV2(AttachmentResponse response, ImageAttachment attachment,
                              FileUploadRequest.FileUploadProgressCallback callback) throws ApiInterface.ApiException {
        upload(response.uploadUrl, response, attachment, callback);
    }

    void upload(String url, AttachmentResponse response, ImageAttachment attachment,
                FileUploadRequest.FileUploadProgressCallback callback) throws ApiInterface.ApiException {
        FileUploadRequest request = null;
        try {
            request = new FileUploadRequest(new URL(url));
            request.connect();
            // Only the v2 path passes a response, so v1 uploads carry the file alone.
            if (response != null) {
                request.writeParams(response.fields);
            }
            request.writeFile("file", new File(attachment.mergedPath), callback);
            request.writeEnding();
        } catch (IOException | JSONException | RuntimeException e) {
            throw new ApiInterface.ApiException(e);
        } finally {
            // request stays null when the URL is malformed, so there is nothing to disconnect.
            if (request != null) {
                try {
                    request.disconnect();
                } catch (IOException ignored) {
                    // already failed or done
                }
            }
        }
    }
}
