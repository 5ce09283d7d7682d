package com.norvavo.android.dialog;

import android.content.Context;

public class TestCycleDialog extends ApplauseDialog {

    public TestCycleDialog(Context context) {
        super(context);
    }
}
