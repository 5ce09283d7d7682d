/*
 * Reads the action bar and status bar heights by name from the platform's own dimension resources
 * and returns them in pixels. The result is 0 when the running platform has no resource of that
 * name.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.Resources;

public final class AndroidResourceUtil {
    private static final String RESOURCE_NAME_ACTION_BAR_HEIGHT = "action_bar_default_height";
    private static final String RESOURCE_NAME_STATUS_BAR_HEIGHT = "status_bar_height";

    private AndroidResourceUtil() {
    }

    public static int getActionBarHeight(Context context) {
        return getDimensionFromAndroidResources(context, RESOURCE_NAME_ACTION_BAR_HEIGHT);
    }

    public static int getStatusBarHeight(Context context) {
        return getDimensionFromAndroidResources(context, RESOURCE_NAME_STATUS_BAR_HEIGHT);
    }

    private static int getDimensionFromAndroidResources(Context context, String resourceName) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name, so the check leaves the height at 0;
        // otherwise getDimensionPixelSize rounds the value to whole pixels.
        int resourceIdentifier = resources.getIdentifier(resourceName, "dimen", "android");
        int height = 0;
        if (resourceIdentifier > 0) {
            height = context.getResources().getDimensionPixelSize(resourceIdentifier);
        }
        return height;
    }
}
