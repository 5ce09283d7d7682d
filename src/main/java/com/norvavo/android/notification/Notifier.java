package com.norvavo.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.report.video.RecordingSession;

import ext.javax.inject.Inject;

/**
 * The SDK's notifications: the entry to report a problem (in QA mode, when the configuration
 * enables notifications), the attachment upload progress and the screen recording. Their taps come back
 * as broadcasts only this app can send.
 */
public class Notifier {

    static final String CHANNEL_ID = "com.norvavo.android";
    static final int UPLOAD_NOTIFICATION_ID = 0x4e0001;
    static final int REPORT_NOTIFICATION_ID = 0x4e0002;
    static final int VIDEO_NOTIFICATION_ID = 0x4e0003;

    @Inject Context context;

    UploadNotification uploadNotification;
    BroadcastReceiver videoReceiver;

    public Notifier() {
        DaggerInjector.get().inject(this);
        Configuration configuration = DaggerInjector.get().getConfiguration();
        if (configuration.notificationsEnabled && configuration.mode == Applause.Mode.QA) {
            showReportNotification();
        }
    }

    NotificationManager manager() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.applause_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The app's own signature permission (declared in its manifest) keeps other apps out.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.NOTIFICATION_ACTION", null);
        }
    }

    void showReportNotification() {
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DaggerInjector.get().getReportInterface().reportBug();
            }
        }, new IntentFilter(ReportNotification.action(context)));
        manager().notify(REPORT_NOTIFICATION_ID, new ReportNotification().build(context, CHANNEL_ID));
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

    /** Shows the recording's notification; its finish or cancel action stops the session with that action. */
    synchronized void showVideoNotification(VideoNotification notification, final RecordingSession session) {
        cancelVideoNotification();
        videoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                session.stopRecording(intent);
            }
        };
        IntentFilter filter = new IntentFilter(VideoNotification.FINISH_ACTION);
        filter.addAction(VideoNotification.CANCEL_ACTION);
        register(videoReceiver, filter);
        manager().notify(VIDEO_NOTIFICATION_ID, notification.build(context, CHANNEL_ID, session));
    }

    /** Takes the recording's notification down (the recording has stopped). */
    public synchronized void cancelVideoNotification() {
        if (videoReceiver != null) {
            context.unregisterReceiver(videoReceiver);
            videoReceiver = null;
        }
        manager().cancel(VIDEO_NOTIFICATION_ID);
    }

    public synchronized void clearNotifications() {
        uploadNotification = null;
        manager().cancelAll();
    }
}
