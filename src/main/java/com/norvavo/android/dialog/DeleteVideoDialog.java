package com.norvavo.android.dialog;

import android.app.Activity;

import com.norvavo.android.R;

/**
 * The delete question of the problem screen, which asks it for screenshots and recordings alike.
 */
public class DeleteVideoDialog extends DeleteScreenshotDialog {

    public DeleteVideoDialog(Activity activity) {
        super(activity, R.string.applause_delete_attachment);
    }
}
