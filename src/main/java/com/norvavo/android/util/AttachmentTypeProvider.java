/*
 * Lists the attachment kinds offered on this device in a fixed order: screenshot, gallery and
 * camera always, then video only from API level 21.
 */
package com.norvavo.android.util;

import android.os.Build;

import com.norvavo.android.report.AttachmentType;

import java.util.ArrayList;

/**
 * The attachment kinds this device supports: screen video needs Android 5.0.
 */
public class AttachmentTypeProvider {

    public ArrayList<AttachmentType> getSupportedTypes() {
        ArrayList<AttachmentType> types = new ArrayList<>();
        types.add(AttachmentType.SCREENSHOT);
        types.add(AttachmentType.GALLERY);
        types.add(AttachmentType.CAMERA);
        // LOLLIPOP is API 21, where screen capture through MediaProjection first appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            types.add(AttachmentType.VIDEO);
        }
        return types;
    }
}
