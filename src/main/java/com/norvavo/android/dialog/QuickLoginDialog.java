package com.norvavo.android.dialog;

import android.content.Context;

public class QuickLoginDialog extends LoginDialog {

    public QuickLoginDialog(Context context) {
        super(context);
    }
}
