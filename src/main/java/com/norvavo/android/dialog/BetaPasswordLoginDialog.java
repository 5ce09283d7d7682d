package com.norvavo.android.dialog;

import android.content.Context;

public class BetaPasswordLoginDialog extends PasswordLoginDialog {

    public BetaPasswordLoginDialog(Context context) {
        super(context);
    }
}
