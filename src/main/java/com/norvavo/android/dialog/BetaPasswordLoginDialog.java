package com.norvavo.android.dialog;

import android.content.Context;

import com.norvavo.android.R;

/**
 * The password login of a beta build: the same fields, titled for beta access.
 */
public class BetaPasswordLoginDialog extends PasswordLoginDialog {

    public BetaPasswordLoginDialog(Context context) {
        super(context);
        titleView.setText(R.string.applause_beta_login_title);
    }
}
