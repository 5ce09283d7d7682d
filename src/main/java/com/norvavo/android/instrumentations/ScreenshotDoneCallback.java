package com.norvavo.android.instrumentations;

/**
 * Told when a screenshot file of the report is ready.
 */
public interface ScreenshotDoneCallback {
    void refresh(String path);
}
