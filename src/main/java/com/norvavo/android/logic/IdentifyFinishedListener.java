package com.norvavo.android.logic;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.QaLoginHandler;

import ext.javax.inject.Inject;

/**
 * Goes on after identification: a known application logs in, as the configured default user
 * without asking, or else through the login dialogs. An unknown application is told
 * so and stops the client.
 */
public class IdentifyFinishedListener {

    private static final String TAG = IdentifyFinishedListener.class.getSimpleName();

    @Inject Configuration configuration;
    @Inject AbstractClient client;

    public IdentifyFinishedListener() {
        DaggerInjector.get().inject(this);
    }

    public void onIdentifyFinished(IdentifyResult result) {
        LibLog.d(TAG, "Identify finished: " + result);
        if (!result.isOK()) {
            LibLog.e(TAG, "Application not recognized by the server: " + result);
            DaggerInjector.get().getDisableAppDialog().show();
            client.finish();
            return;
        }
        if (configuration.getDefaultUser() != null) {
            QaLoginHandler loginHandler = DaggerInjector.get().getQaLoginHandler();
            loginHandler.setOnLoginFinishedListener(new SilentLoginFinishedListener());
            loginHandler.login(configuration.getDefaultUser(), "");
        } else {
            LoginDialogWrapper loginDialogWrapper = DaggerInjector.get().getLoginDialogWrapper();
            loginDialogWrapper.show();
        }
    }
}
