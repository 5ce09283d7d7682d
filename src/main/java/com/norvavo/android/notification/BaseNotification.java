package com.norvavo.android.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * A notification of the SDK, built on its channel.
 */
public abstract class BaseNotification {

    @SuppressWarnings("deprecation")
    protected Notification.Builder builder(Context context, String channelId) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
    }
}
