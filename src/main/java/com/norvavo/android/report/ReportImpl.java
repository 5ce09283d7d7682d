/*
 * Entry point for user-triggered reports. When the bootstrap permission forbids logging, both
 * methods only log a warning and return. Otherwise they capture a screenshot whose callback opens
 * the matching problem or feedback screen.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.util.Log;

import com.norvavo.android.inject.DaggerInjector;

import ext.javax.inject.Inject;

public class ReportImpl implements ReportInterface {

    @Inject Context context;

    public ReportImpl() {
        DaggerInjector.get().inject(this);
    }

    @Override
    public void reportBug() {
        if (!DaggerInjector.get().getBootstrapPermission().canLog()) {
            Log.w("Applause", "reportProblem used in silent mode and was ignored");
            return;
        }
        new ScreenshotHelper(context).takeScreenshot(new ProblemScreenShotCallback(context));
    }

    @Override
    public void reportFeedback() {
        if (!DaggerInjector.get().getBootstrapPermission().canLog()) {
            Log.w("Applause", "reportProblem used in silent mode and was ignored");
            return;
        }
        // Only the feedback flow empties the report first, so a bug report keeps earlier items
        // while feedback starts from just the new screenshot.
        DaggerInjector.get().getReport().clear();
        new ScreenshotHelper(context).takeScreenshot(new FeedbackScreenShotCallback(context));
    }

}
