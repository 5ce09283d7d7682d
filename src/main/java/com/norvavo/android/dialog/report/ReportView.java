/*
 * Two buttons inside the report dialog: one starts a problem report, the other starts feedback,
 * both through the report interface. Each tap dismisses the owning dialog before starting the
 * flow.
 */
package com.norvavo.android.dialog.report;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;

/**
 * The report dialog's choices: report a problem or send feedback. Either closes the dialog first,
 * so the screenshot shows the host's screen without it.
 */
public class ReportView extends LinearLayout implements View.OnClickListener {

    /**
     * The owning dialog is held only so a button tap can dismiss it.
     */
    final Dialog dialog;
    final Button problemButton;
    final Button feedbackButton;

    public ReportView(Context context, Dialog dialog) {
        super(context);
        DaggerInjector.get().inject(this);
        this.dialog = dialog;
        setOrientation(VERTICAL);
        problemButton = new Button(context);
        problemButton.setText(R.string.applause_report_problem);
        problemButton.setOnClickListener(this);
        addView(problemButton);
        feedbackButton = new Button(context);
        feedbackButton.setText(R.string.applause_report_feedback);
        feedbackButton.setOnClickListener(this);
        addView(feedbackButton);
    }

    @Override
    public void onClick(View view) {
        // Dismissing first removes the dialog before the report flow begins.
        dialog.dismiss();
        if (view == problemButton) {
            DaggerInjector.get().getReportInterface().reportBug();
        } else {
            DaggerInjector.get().getReportInterface().reportFeedback();
        }
    }
}
