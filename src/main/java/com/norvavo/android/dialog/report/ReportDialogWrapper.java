package com.norvavo.android.dialog.report;

import com.norvavo.android.inject.DaggerInjector;

/**
 * Shows the dialog that offers to report a problem (after a shake).
 */
public class ReportDialogWrapper {

    public ReportDialogWrapper() {
        DaggerInjector.get().inject(this);
    }

    public void show() {
        new ReportDialog(DaggerInjector.get().getContext()).show();
    }
}
