package com.norvavo.android.dialog.report;

import android.content.Context;

import com.norvavo.android.dialog.ApplauseDialog;

public class ReportDialog extends ApplauseDialog {

    public ReportDialog(Context context) {
        super(context);
    }
}
