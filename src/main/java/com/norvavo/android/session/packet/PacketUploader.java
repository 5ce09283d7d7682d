package com.norvavo.android.session.packet;

import android.util.Log;

import com.norvavo.android.db.DbInterface;
import com.norvavo.android.db.ImageAttachment;
import com.norvavo.android.db.Packet;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.ui.util.PreferencesStore;
import com.norvavo.android.util.FileUploadRequest;
import com.norvavo.android.util.Network;
import com.norvavo.android.util.Protocol;
import com.norvavo.android.util.WifiState;

import ext.javax.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle uploading packets
 */
public class PacketUploader {

    static final String TAG = "APPLAUSE_UPLOADER";

    @Inject
    DbInterface dao;
    @Inject
    ApiInterface apiInterface;
    @Inject
    ExecutorService executorService;
    @Inject PreferencesStore preferencesStore;
    Network network = new Network();

    public PacketUploader() {
        DaggerInjector.get().inject(this);
    }

    /**
     * Triggers the service sending data
     * to the server
     */
    public void trigger() {
        // Sending runs on the injected executor, so trigger returns at once and the network and
        // database work stay off the caller's thread.
        executorService.execute(new PacketSenderRunnable());
    }

    /**
     * Sends all packets and attachments
     */
    void sendData() {
        for (Packet packet : dao.getPacketsToSend()) {
            Log.d(TAG, "Sending packet " + packet.id + " session_key" + packet.session.sessionKey);
            JSONObject data = dao.serializePacket(packet);

            // This is a reference comparison: only the EMPTY_PACKET instance itself counts as
            // empty. Such packets are deleted without any request.
            if (data == Packet.EMPTY_PACKET) {
                Log.d(TAG, "Skipping -- no messages");
                dao.deletePacket(packet.id);
            } else {
                try {
                    // A packet is deleted only when processResponse returns true. On false or
                    // ApiException it stays and is retried by the next sendData.
                    if (processResponse(apiInterface.messages(data.toString()))) {
                        dao.deletePacket(packet.id);
                        Log.d(TAG, "Sent: " + packet.id);
                    }
                } catch (ApiInterface.ApiException e) {
                    Log.d(TAG, "Failed: " + packet.id, e);
                }
            }
        }
        // This runs after the packet loop, so upload URLs stored from this round's OK responses
        // are already in the database when attachments go out.
        sendAttachments();
        dao.cleanUpSessions();
    }

    /**
     * Sends attachments
     */
    void sendAttachments() {
        // Attachments are skipped only when cellular upload is off and WiFi is DISCONNECTED. With
        // the preference on, they go over any connection.
        if (!preferencesStore.uploadViaCellular() && DaggerInjector.get().getWifiState() == WifiState.DISCONNECTED) {
            Log.d(TAG, "WiFi not available: not sending attachments");
            return;
        }

        List<ImageAttachment> attachments = new ArrayList<ImageAttachment>(dao.getAttachmentsToUpload());
        if (attachments.size() > 0) {
            // Every attachment is merged before any size is summed or any file is uploaded.
            for (Iterator<ImageAttachment> it = attachments.iterator(); it.hasNext(); ) {
                if (!mergeAttachments(dao, it.next())) {
                    it.remove();
                }
            }
            Notifier notifier = DaggerInjector.get().getNotifier();
            notifier.showUploadNotification();
            int totalUploadFileSize = 0;
            for (ImageAttachment imageAttachment : attachments) {
                totalUploadFileSize += imageAttachment.getFileSize();
            }
            // One progress object is shared by every upload, so the notification tracks the
            // combined total.
            AttachmentUploadProgress progress = new AttachmentUploadProgress(totalUploadFileSize);
            for (ImageAttachment imageAttachment : attachments) {
                uploadFile(dao, imageAttachment, progress);
            }
            // The notification is cancelled after the loop whatever each upload's outcome, since
            // uploadFile catches ApiException.
            notifier.cancelUploadNotification();
        }
    }

    /**
     * Merges attachments, if not yet done and deletes
     * this attachment from db if it has no screenshot path
     * @param dao DB accessing interface
     * @param imageAttachment attachment to merge
     * @return true if attachment must be sent up
     */
    boolean mergeAttachments(DbInterface dao, ImageAttachment imageAttachment) {
        // Without a screenshot there is nothing to merge, so the record is dropped and false is
        // returned.
        if (imageAttachment.screenshotPath == null) {
            dao.deleteAttachment(imageAttachment);
            return false;
        }
        // mergedPath is computed and persisted only once. Later runs reuse the stored path instead
        // of merging again.
        if (imageAttachment.mergedPath == null) {
            imageAttachment.mergedPath = new Attachment(imageAttachment.screenshotPath, imageAttachment.overlayPath).merge()
                    .getAbsolutePath();
            dao.updateAttachmentMergePath(imageAttachment);
        } else {
            Log.d(TAG, "Send attachment " + imageAttachment.toString());
        }
        return true;
    }

    /**
     * Uploads a single attachment and removes it from the database on success
     * @param dao The database
     * @param imageAttachment The attachment to upload
     * @param progressCallback The upload callback
     */
    void uploadFile(final DbInterface dao,
                             ImageAttachment imageAttachment,
                             FileUploadRequest.FileUploadProgressCallback progressCallback) {
        try {
            apiInterface.uploadFile(imageAttachment, progressCallback);

            // The record is deleted only after uploadFile returns without ApiException. A failed
            // upload keeps it for the next run.
            final boolean imageDeleted = dao.deleteAttachment(imageAttachment) > 0;
            if (imageDeleted) {
                Log.d(TAG, "Image deleted " + imageAttachment.mergedPath);
            }
        } catch (ApiInterface.ApiException e) {
            Log.d(TAG, "Image stays " + imageAttachment.issueId);
        }
    }


    /**
     * Processes the api response and further actions.
     * @param response a `JSONObject` that contains the endpoint's response data.
     * @return "true" if the response was successfully processed and there is no error.
     */
    boolean processResponse(JSONObject response) {
        final Protocol.SC.StatusType status = retrievePacketResponseStatus(response);
        switch (status) {
            case OK:
                JSONObject uploadPaths = response.optJSONObject("upload_urls");
                processUploadUrlKeys(uploadPaths);
                return true;
            // BAD_SESSION also counts as handled, so the packet is deleted rather than retried.
            case BAD_SESSION:
                return true;
            case INTERNAL_ERROR:
                // fall through
            default:
                // INTERNAL_ERROR and every other status return false and keep the packet for
                // retry. Only the log level differs.
                if (status == Protocol.SC.StatusType.INTERNAL_ERROR) {
                    Log.w(TAG, "Internal server error occurred while trying to send packet " + response);
                } else {
                    Log.e(TAG, "Unexpected status response from the server: " + status);
                }
            return false;
        }
    }

    /**
    * Determines the packet response status from API response.
    *
    * @param response a `JSONObject` that contains the endpoint's response data.
    * @return a status type enum.
    */
    Protocol.SC.StatusType retrievePacketResponseStatus(JSONObject response) {
        // A null response is passed to fromString as null. A response without a status field is
        // read as INTERNAL_ERROR.
        if (response == null) {
            return Protocol.SC.StatusType.fromString(null);
        }
        return Protocol.SC.StatusType.fromString(response.optString("status",
                Protocol.SC.StatusType.INTERNAL_ERROR.name()));
    }

    /**
     * Converts issue upload paths to JSON array. The API may send back an array with string urls or
     * a single string url.
     *
     * @param uploadUrls JSON object with issue IDs as keys and associated upload locations as values.
     * @param issueId ID of the issue whose upload locations are read.
     * @return A JSON array with upload locations for an issue.
     */
    JSONArray convertUploadUrls(JSONObject uploadUrls, String issueId) {
        try {
            // A missing key throws JSONException, which yields an empty array, so nothing is
            // assigned for that issue.
            Object urlObject = uploadUrls.get(issueId);

            // The server may send an array or a single URL. The single case is wrapped so callers
            // always get an array, e.g. "u1" becomes ["u1"].
            if (urlObject instanceof JSONArray) {
                return uploadUrls.getJSONArray(issueId);
            } else {
                // create new array and add the string url to it
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(uploadUrls.getString(issueId));
                return jsonArray;
            }
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Assign upload location for an issue attachment to corresponding issue.
     *
     * @param uploadUrls A JSON array of upload locations for an issue.
     * @param issueId ID of an issue associated with those upload locations.
     */
    void setUploadUrlForIssue(JSONArray uploadUrls, String issueId) {
        List<ImageAttachment> imageAttachments = dao.getAttachmentsForIssue(issueId);

        // URLs pair with attachments by index, and any extras on either side stay unassigned. For
        // example, 3 URLs and 2 attachments assign only the first 2 URLs.
        int attachmentsCount = Math.min(uploadUrls.length(), imageAttachments.size());
        for (int i = 0; i < attachmentsCount; i++) {
            ImageAttachment attachment = imageAttachments.get(i);

            // A bad entry skips only that attachment; the others still get their URLs.
            try {
                attachment.uploadUrl = uploadUrls.getString(i);
                dao.setAttachmentUploadUrlForId(attachment);
            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    /**
     * Helper to save upload url keys for each piece of screenshots
     */
    void processUploadUrlKeys(JSONObject uploadUrlsJSON) {
        // A response without upload_urls arrives here as null and leaves nothing to store.
        if (uploadUrlsJSON == null) {
            return;
        }

        Iterator<?> iterator = uploadUrlsJSON.keys();
        String issueId;

        while (iterator.hasNext()) {
            issueId = iterator.next().toString();
            JSONArray uploadUrls = convertUploadUrls(uploadUrlsJSON, issueId);
            setUploadUrlForIssue(uploadUrls, issueId);
            Log.d(TAG, "Uploaded attachments for message " + issueId);
        }
    }

    /**
     * The runnable which actually runs on the executorService.
     */
    class PacketSenderRunnable implements Runnable {
        @Override public void run() {
            sendData();
        }
    }

}
