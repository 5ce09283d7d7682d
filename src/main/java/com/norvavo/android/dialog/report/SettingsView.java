package com.norvavo.android.dialog.report;

import android.content.Context;
import android.widget.LinearLayout;

import com.norvavo.android.inject.DaggerInjector;

public class SettingsView extends LinearLayout {

    public SettingsView(Context context) {
        super(context);
        DaggerInjector.get().inject(this);
    }
}
