/*
 * Holds the media projection system service and passes the two screen-capture calls straight
 * through: first an intent that asks the user, then, with that activity's result code and data,
 * the projection itself.
 */
package com.norvavo.android.util;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

/**
 * The device's screen capture service.
 */
public class MediaProjectionManagerWrapper {

    private final MediaProjectionManager manager;

    public MediaProjectionManagerWrapper(Context context) {
        manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public Intent createScreenCaptureIntent() {
        return manager.createScreenCaptureIntent();
    }

    public MediaProjection getMediaProjection(int resultCode, Intent data) {
        return manager.getMediaProjection(resultCode, data);
    }
}
