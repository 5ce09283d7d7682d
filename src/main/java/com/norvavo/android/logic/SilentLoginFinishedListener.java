package com.norvavo.android.logic;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.session.QaLoginHandler;

/**
 * Ends a login made without dialogs: the result is only logged.
 */
public class SilentLoginFinishedListener implements QaLoginHandler.OnLoginFinishedListener {

    private static final String TAG = SilentLoginFinishedListener.class.getSimpleName();

    public SilentLoginFinishedListener() {
        DaggerInjector.get().inject(this);
    }

    @Override
    public void onLoginFinished(LoginResponse loginResponse) {
        LibLog.d(TAG, "Silent login finished: " + loginResponse.status);
    }
}
