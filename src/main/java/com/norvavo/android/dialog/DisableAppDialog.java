package com.norvavo.android.dialog;

import android.content.Context;

public class DisableAppDialog extends ApplauseDialog {

    public DisableAppDialog(Context context) {
        super(context);
    }
}
