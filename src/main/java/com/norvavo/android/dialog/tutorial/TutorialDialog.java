package com.norvavo.android.dialog.tutorial;

import android.content.Context;

import com.norvavo.android.R;
import com.norvavo.android.dialog.MessageDialog;

/**
 * Shown after login when the bootstrap asks for it: how to report a problem or send feedback.
 */
public class TutorialDialog extends MessageDialog {

    public TutorialDialog(Context context) {
        super(context, R.string.applause_tutorial_title, R.string.applause_tutorial_text);
    }
}
