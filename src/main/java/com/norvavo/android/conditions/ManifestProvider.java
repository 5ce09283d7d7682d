/*
 * Answers whether the host package's manifest requests a given permission by scanning the
 * requested names the package manager reports. Requested is not granted: only the manifest list is
 * checked.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the host's manifest: which permissions it requests.
 */
public class ManifestProvider {

    private final Context context;

    public ManifestProvider(Context context) {
        this.context = context;
    }

    public boolean hasPermission(String permission) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions gives a null array, which counts as false.
            if (info.requestedPermissions == null) {
                return false;
            }
            for (String requested : info.requestedPermissions) {
                // The match is exact, so the full name is needed, e.g.
                // "android.permission.ACCESS_FINE_LOCATION".
                if (requested.equals(permission)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
