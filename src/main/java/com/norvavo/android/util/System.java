package com.norvavo.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.protocol.model.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * System helpers of the SDK. Inside this package the name hides java.lang.System, so the clock is
 * here too.
 */
public final class System {

    private System() {}

    public static long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }

    /**
     * The views in the tree under root (root included) that are instances of the given class.
     */
    public static List<View> findViewsByClass(View root, Class<?> viewClass) {
        List<View> views = new ArrayList<>();
        collect(root, viewClass, views);
        return views;
    }

    private static void collect(View view, Class<?> viewClass, List<View> views) {
        if (view == null) {
            return;
        }
        if (viewClass.isInstance(view)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), viewClass, views);
            }
        }
    }

    public static Version getApplicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Version(info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return new Version("", 0);
        }
    }

    /**
     * The application's label, or the package name when it has none.
     */
    public static String getApplicationName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? packageName : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
