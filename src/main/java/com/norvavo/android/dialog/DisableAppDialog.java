package com.norvavo.android.dialog;

import android.content.Context;

import com.norvavo.android.R;

/**
 * Tells the tester that the server does not accept this build for testing; the SDK stops.
 */
public class DisableAppDialog extends MessageDialog {

    public DisableAppDialog(Context context) {
        super(context, R.string.applause_disable_app_title, R.string.applause_disable_app_message);
    }
}
