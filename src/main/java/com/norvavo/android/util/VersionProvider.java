/*
 * Compares the device's Build.VERSION.SDK_INT against the KitKat and Lollipop MR1 API levels,
 * counting an equal level as reached.
 */
package com.norvavo.android.util;

import android.os.Build;

/**
 * The Android version the device runs.
 */
public class VersionProvider {

    public boolean isAtLeastKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public boolean isAtLeastLollipopMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
