package com.norvavo.android.dialog.report;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.norvavo.android.dialog.ApplauseDialog;
import com.norvavo.android.inject.DaggerInjector;

/**
 * Opened by a shake: offers to report a problem or to send feedback, and shows the tester's
 * settings. Once it closes, the next shake opens it again.
 */
public class ReportDialog extends ApplauseDialog implements DialogInterface.OnDismissListener {

    public ReportDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(new ReportView(context, this));
        content.addView(new SettingsView(context));
        setContentView(content);
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DaggerInjector.get().getShakeDetector().enable();
    }
}
