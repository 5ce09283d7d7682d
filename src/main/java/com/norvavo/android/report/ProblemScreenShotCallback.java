/*
 * Counterpart of the feedback callback: once a screenshot is taken, it opens the problem-report
 * screen using the context given at construction, whatever the screenshot's path.
 */
package com.norvavo.android.report;

import android.content.Context;

import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.ui.ProblemActivity;

public class ProblemScreenShotCallback implements ScreenShotCallback{
    private static final String TAG = ProblemScreenShotCallback.class.getSimpleName();
    private Context context;

    public ProblemScreenShotCallback(Context context) {
        this.context = context;
    }

    @Override
    public void screenShotTaken(String path) {
        ProblemActivity.start(context);
    }
}
