/*
 * Yes/no delete question with a configurable message. The positive button forwards to a View
 * listener set later, and the negative button only closes the dialog.
 */
package com.norvavo.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.norvavo.android.R;

/**
 * Asks whether to delete the screenshot; the positive button runs the given listener.
 */
public class DeleteScreenshotDialog extends AlertDialog {

    /**
     * Stays null until setPositiveButtonListener is called; a tap then does nothing but close.
     */
    View.OnClickListener positiveButtonListener;

    public DeleteScreenshotDialog(Activity activity) {
        this(activity, R.string.applause_delete_screenshot);
    }

    /**
     * Package-private constructor so subclasses can ask the same question with other text.
     */
    DeleteScreenshotDialog(Activity activity, int message) {
        super(activity);
        setMessage(activity.getString(message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.applause_delete), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveButtonListener != null) {
                    // The listener receives a null view because the tap comes from a dialog
                    // button, not a view.
                    positiveButtonListener.onClick(null);
                }
            }
        });
        // A null listener makes Cancel simply dismiss the dialog.
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (OnClickListener) null);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        this.positiveButtonListener = listener;
    }
}
