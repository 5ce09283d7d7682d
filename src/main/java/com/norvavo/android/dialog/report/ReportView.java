package com.norvavo.android.dialog.report;

import android.content.Context;
import android.widget.LinearLayout;

import com.norvavo.android.inject.DaggerInjector;

public class ReportView extends LinearLayout {

    public ReportView(Context context) {
        super(context);
        DaggerInjector.get().inject(this);
    }
}
