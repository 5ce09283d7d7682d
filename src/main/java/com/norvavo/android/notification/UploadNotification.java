package com.norvavo.android.notification;

import android.app.Notification;
import android.content.Context;

import com.norvavo.android.R;

/**
 * Shows how much of the attachments has been sent.
 */
public class UploadNotification extends BaseNotification {

    Notification build(Context context, String channelId, int sent, int total) {
        return builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.applause_upload_notification_title))
                .setOngoing(true)
                .setProgress(total, sent, total <= 0)
                .build();
    }
}
