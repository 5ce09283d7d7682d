package com.norvavo.android.dialog;

import android.app.Dialog;
import android.content.Context;

import com.norvavo.android.inject.DaggerInjector;

/**
 * Base of the SDK's dialogs.
 */
public class ApplauseDialog extends Dialog {

    public ApplauseDialog(Context context) {
        super(context);
        DaggerInjector.get().inject(this);
    }
}
