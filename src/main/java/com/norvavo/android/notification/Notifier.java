package com.norvavo.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.norvavo.android.inject.DaggerInjector;

import ext.javax.inject.Inject;

/**
 * The SDK's notifications: the attachment upload progress.
 */
public class Notifier {

    static final String CHANNEL_ID = "com.norvavo.android";
    static final int UPLOAD_NOTIFICATION_ID = 0x4e0001;

    @Inject Context context;

    UploadNotification uploadNotification;

    public Notifier() {
        DaggerInjector.get().inject(this);
    }

    NotificationManager manager() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Feedback",
                    NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    public synchronized void showUploadNotification() {
        uploadNotification = new UploadNotification();
        manager().notify(UPLOAD_NOTIFICATION_ID, uploadNotification.build(context, CHANNEL_ID, 0, 0));
    }

    public synchronized void updateUploadNotificationProgress(int sent, int total) {
        if (uploadNotification == null) {
            return;
        }
        manager().notify(UPLOAD_NOTIFICATION_ID, uploadNotification.build(context, CHANNEL_ID, sent, total));
    }

    public synchronized void cancelUploadNotification() {
        uploadNotification = null;
        manager().cancel(UPLOAD_NOTIFICATION_ID);
    }

    public synchronized void clearNotifications() {
        uploadNotification = null;
        manager().cancelAll();
    }
}
