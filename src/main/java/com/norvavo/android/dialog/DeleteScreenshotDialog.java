package com.norvavo.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Asks whether to delete the screenshot; the positive button runs the given listener.
 */
public class DeleteScreenshotDialog extends AlertDialog {

    View.OnClickListener positiveButtonListener;

    public DeleteScreenshotDialog(Activity activity) {
        super(activity);
        setMessage("Delete?");
        setButton(BUTTON_POSITIVE, "Delete", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveButtonListener != null) {
                    positiveButtonListener.onClick(null);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (OnClickListener) null);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        this.positiveButtonListener = listener;
    }
}
