package com.norvavo.android.dialog;

import android.app.Activity;

public class DeleteVideoDialog extends DeleteScreenshotDialog {

    public DeleteVideoDialog(Activity activity) {
        super(activity);
    }
}
