package com.norvavo.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.report.video.RecordingSession;

/**
 * The notification shown while the screen is recorded; its actions finish or cancel the recording.
 * Its clock counts from the recording's start.
 */
public class VideoNotification extends BaseNotification {

    public static final String FINISH_ACTION = "com.norvavo.android.video.FINISH";
    public static final String CANCEL_ACTION = "com.norvavo.android.video.CANCEL";

    public VideoNotification() {
        DaggerInjector.get().inject(this);
    }

    /** Puts the notification up and lets its actions stop the session. */
    public void show(RecordingSession session) {
        DaggerInjector.get().getNotifier().showVideoNotification(this, session);
    }

    Notification build(Context context, String channelId, RecordingSession session) {
        return builder(context, channelId)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(context.getString(R.string.applause_video_notification_title))
                .setWhen(session.getWhen())
                .setUsesChronometer(true)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, context.getString(R.string.applause_video_finish),
                        action(context, FINISH_ACTION)).build())
                .addAction(new Notification.Action.Builder(null, context.getString(R.string.applause_video_cancel),
                        action(context, CANCEL_ACTION)).build())
                .build();
    }

    static PendingIntent action(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
