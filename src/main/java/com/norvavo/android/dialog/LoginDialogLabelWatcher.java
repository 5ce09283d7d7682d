package com.norvavo.android.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.norvavo.android.ui.MagicLabel;

/**
 * Shows the field's label while the field has text, hides it while it is empty.
 */
public class LoginDialogLabelWatcher implements TextWatcher {

    private final MagicLabel label;

    public LoginDialogLabelWatcher(MagicLabel label) {
        this.label = label;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            label.show();
        } else {
            label.hide();
        }
    }
}
