/*
 * Reacts to a finished screenshot by opening the feedback screen with the context given at
 * construction, whatever the screenshot's path.
 */
package com.norvavo.android.report;

import android.content.Context;

import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.ui.FeedbackActivity;

public class FeedbackScreenShotCallback implements ScreenShotCallback {
    private Context context;

    public FeedbackScreenShotCallback(Context context) {
        this.context = context;
    }

    @Override
    public void screenShotTaken(String path) {
        FeedbackActivity.start(context);
    }
}
