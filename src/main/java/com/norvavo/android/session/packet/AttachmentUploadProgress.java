package com.norvavo.android.session.packet;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.util.FileUploadRequest;

/**
 * Progress indication and notification about attachment files uploading
 */
public class AttachmentUploadProgress implements FileUploadRequest.FileUploadProgressCallback {

    int bytesSent;
    int totalFileSize;
    Notifier notifier;

    /**
     * Initializes class
     * @param totalUploadFileSize total size of all files to be uploaded
     */
    public AttachmentUploadProgress(int totalUploadFileSize) {
        this.totalFileSize = totalUploadFileSize;
        this.notifier = DaggerInjector.get().getNotifier();
    }

    @Override
    public void uploadProgress(int bytes) {
        // Bytes add up across every file that shares this instance, so the notification shows
        // progress against the combined size of all files, not per file.
        bytesSent += bytes;
        notifier.updateUploadNotificationProgress(bytesSent, totalFileSize);
    }
}
