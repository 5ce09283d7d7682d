package com.norvavo.android.dialog;

import android.content.Context;

public class PasswordLoginDialog extends LoginDialog {

    public PasswordLoginDialog(Context context) {
        super(context);
    }
}
