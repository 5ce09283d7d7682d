package com.norvavo.android.dialog;

import com.norvavo.android.inject.DaggerInjector;

/**
 * Shows the login dialog that asks the tester for a password.
 */
public class LoginDialogWrapper {

    public void show() {
        DaggerInjector.get().getPasswordLoginDialog().show();
    }
}
