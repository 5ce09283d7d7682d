/*
 * Shows the stored username as a tappable row plus an "other user" button. The row logs in with
 * the stored credentials; the button switches to the password dialog.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.norvavo.android.R;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.User;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.ui.UserListAdapterRow;

/**
 * Logs in again as the tester of the last accepted login with one tap, or lets another tester log
 * in with a password.
 */
public class QuickLoginDialog extends LoginDialog implements View.OnClickListener {

    final UserListAdapterRow userRow;
    final Button otherUserButton;

    public QuickLoginDialog(Context context) {
        super(context);
        // Inflating with content as parent but without attaching gives the row that parent's
        // layout params; it is then added explicitly.
        userRow = (UserListAdapterRow) LayoutInflater.from(context).inflate(R.layout.applause_user_row, content, false);
        // The row is built from the stored username alone; the second User argument is null.
        userRow.setUser(new User(DaggerInjector.get().getAuthStorage().getUsername(), null));
        userRow.setOnClickListener(this);
        content.addView(userRow);
        otherUserButton = new Button(context);
        otherUserButton.setText(R.string.applause_login_other_user);
        otherUserButton.setOnClickListener(this);
        content.addView(otherUserButton);
    }

    @Override
    public void onClick(View view) {
        // Both clickables share this listener, so the clicked view tells them apart; anything
        // other than the row counts as "other user".
        if (view == userRow) {
            AuthStorage authStorage = DaggerInjector.get().getAuthStorage();
            login(authStorage.getUsername(), authStorage.getPassword());
        } else {
            // The quick dialog is closed before the password dialog is shown, so the two never
            // stack.
            dismiss();
            DaggerInjector.get().getPasswordLoginDialog().show();
        }
    }
}
