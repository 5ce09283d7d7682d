package com.norvavo.android.dialog.tutorial;

import android.content.Context;

import com.norvavo.android.dialog.ApplauseDialog;

public class TutorialDialog extends ApplauseDialog {

    public TutorialDialog(Context context) {
        super(context);
    }
}
