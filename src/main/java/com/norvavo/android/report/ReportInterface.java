package com.norvavo.android.report;

/**
 * What a host (or the shake gesture) calls to report a problem or send feedback.
 */
public interface ReportInterface {

    void reportBug();

    void reportFeedback();
}
