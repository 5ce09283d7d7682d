package com.norvavo.android.dialog;

import android.text.TextUtils;

import com.norvavo.android.inject.DaggerInjector;

/**
 * Shows the login dialog: the quick login when a tester has logged in before, else the one that
 * asks for e-mail and password.
 */
public class LoginDialogWrapper {

    public void show() {
        if (TextUtils.isEmpty(DaggerInjector.get().getAuthStorage().getUsername())) {
            DaggerInjector.get().getPasswordLoginDialog().show();
        } else {
            DaggerInjector.get().getQuickLoginDialog().show();
        }
    }
}
