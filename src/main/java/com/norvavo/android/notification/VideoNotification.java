package com.norvavo.android.notification;

import com.norvavo.android.inject.DaggerInjector;

/**
 * The notification shown while the screen is recorded; its actions finish or cancel the recording.
 */
public class VideoNotification extends BaseNotification {

    public static final String FINISH_ACTION = "com.norvavo.android.video.FINISH";
    public static final String CANCEL_ACTION = "com.norvavo.android.video.CANCEL";

    public VideoNotification() {
        DaggerInjector.get().inject(this);
    }
}
