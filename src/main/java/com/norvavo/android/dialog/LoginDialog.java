package com.norvavo.android.dialog;

import android.content.Context;

/**
 * Base of the login dialogs.
 */
public class LoginDialog extends ApplauseDialog {

    public LoginDialog(Context context) {
        super(context);
    }
}
