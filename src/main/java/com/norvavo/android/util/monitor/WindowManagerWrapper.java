/*
 * Counts visible activity windows by reading the window manager's internal state through
 * reflection. extractViewsFromWindow looks for a delegate field named mGlobal or mWindowManager
 * and falls back to the window manager itself if neither exists. It then reads that object's
 * mViews field, which is a List on API levels above 18 and an array before that. Any reflection
 * failure yields an empty list, so getRunningActivities then returns 0.
 */
package com.norvavo.android.util.monitor;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WindowManagerWrapper {
    WindowManager windowManager;

    public WindowManagerWrapper(WindowManager windowManager){
        this.windowManager = windowManager;
    }

    /**
     * Counts root views whose context is an Activity and whose visibility is VISIBLE; two visible
     * activity windows and one GONE window give 2.
     */
    public int getRunningActivities() {
        int totalActivities = 0;

        List<View> views = extractViewsFromWindow();
        for (View view : views) {
            if (view.getContext() instanceof Activity && view.getVisibility() == View.VISIBLE)
                totalActivities++;
        }
        return totalActivities;
    }

    /**
     * Helper method that extract views from window manager as platform API introduced changes.
     * Old implementation use array and new one changed that to Lists so generified here to List.
     *
     * @return uses views from {@link android.view.WindowManager}
     */
    public List<View> extractViewsFromWindow() {
        // Only fields declared on the concrete class are searched; the first match of mGlobal or
        // mWindowManager ends the loop.
        Field[] declaredFields = windowManager.getClass().getDeclaredFields();
        Field windowManagerField = null;
        try {
            for (Field declaredField : declaredFields) {
                if ("mGlobal".equals(declaredField.getName())) {
                    windowManagerField = windowManager.getClass().getDeclaredField("mGlobal");
                    break;
                }
                if ("mWindowManager".equals(declaredField.getName())) {
                    windowManagerField = windowManager.getClass().getDeclaredField("mWindowManager");
                    break;
                }
            }
        } catch (NoSuchFieldException e) {
            // fall back to the window manager itself
        }
        // Defaults to the window manager itself, which is used when no delegate field was found.
        Object globalWindowManager = windowManager;
        if (windowManagerField == null) {
            globalWindowManager = windowManager;
        } else {
            // setAccessible lets reflection read the field regardless of its access modifier.
            windowManagerField.setAccessible(true);
            try {
                globalWindowManager = windowManagerField.get(windowManager);
            } catch (IllegalAccessException e) {
                return new ArrayList<>();
            }
        }
        Field rootViewsField;
        try {
            rootViewsField = globalWindowManager.getClass().getDeclaredField("mViews");
            rootViewsField.setAccessible(true);
            if (Build.VERSION.SDK_INT > 18) {
                // Returns the list object held in mViews itself, not a copy, so it reflects later
                // window changes.
                return (List<View>) rootViewsField.get(globalWindowManager);
            } else {
                View[] rootViews = (View[]) rootViewsField.get(globalWindowManager);
                // A null array gives an empty list; Arrays.asList wraps the array without copying
                // it.
                return rootViews == null ? new ArrayList<View>() : Arrays.asList(rootViews);
            }
        } catch (NoSuchFieldException e) {
            return new ArrayList<>();
        } catch (IllegalAccessException e) {
            return new ArrayList<>();
        }
    }
}
