/*
 * Names the activity classes for the feedback, problem and screenshot editor screens; each method
 * returns a fixed class and ignores the context it is given.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Context;

/**
 * The activity classes the SDK opens for its screens.
 */
public final class ActivityWrapper {

    /**
     * Static use only.
     */
    private ActivityWrapper() {}

    public static Class<? extends Activity> getFeedbackActivityClass(Context context) {
        return FeedbackActivity.class;
    }

    public static Class<? extends Activity> getProblemActivityClass(Context context) {
        return ProblemActivity.class;
    }

    public static Class<? extends Activity> getScreenshotEditorActivityClass(Context context) {
        return ScreenshotEditorActivity.class;
    }
}
