/*
 * Asks the server to identify the application on a background thread and maps the reply status to
 * an IdentifyResult. It then posts that result through uiHandler, so the listener is called on the
 * handler's thread.
 */
package com.norvavo.android.logic;

import android.os.Handler;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;

import ext.javax.inject.Inject;

/**
 * Identifies the application to the server on a background thread, then hands the result to the
 * {@link IdentifyFinishedListener} on the main thread. A failed request counts as OFFLINE.
 */
public class QaIdentifyHandler implements Runnable {

    private static final String TAG = QaIdentifyHandler.class.getSimpleName();

    @Inject ApiInterface apiInterface;
    @Inject Handler uiHandler;
    @Inject IdentifyFinishedListener identifyFinishedListener;

    public QaIdentifyHandler() {
        DaggerInjector.get().inject(this);
    }

    public void identify() {
        // Each identify() call starts a new thread running this object's run(). Two calls
        // therefore make two requests that share the same injected fields.
        Thread thread = new Thread(this);
        thread.setName("ApplauseIdentify");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        IdentifyResult result;
        try {
            IdentifyResponse response = apiInterface.identify(new IdentifyRequest());
            result = IdentifyResult.fromString(response.status);
        } catch (ApiInterface.ApiException e) {
            LibLog.d(TAG, "Identify failed: " + e.getMessage());
            result = IdentifyResult.OFFLINE;
        }
        // result is assigned in two branches, so it is not effectively final. It is copied into a
        // final local that the anonymous Runnable can capture.
        final IdentifyResult identifyResult = result;
        // Posting moves the onIdentifyFinished call off the background thread and onto uiHandler's
        // looper thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                identifyFinishedListener.onIdentifyFinished(identifyResult);
            }
        });
    }
}
