/*
 * Adds e-mail and password fields and a login button to the LoginDialog layout. A tap passes the
 * entered values to the inherited login, which handles the response.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvavo.android.R;
import com.norvavo.android.ui.MagicLabel;

/**
 * Asks the tester for e-mail and password and logs in with them.
 */
public class PasswordLoginDialog extends LoginDialog implements View.OnClickListener {

    final EditText emailField;
    final EditText passwordField;
    final Button loginButton;

    public PasswordLoginDialog(Context context) {
        super(context);
        // The fields are appended after the inherited title and error line, so the order is title,
        // error, e-mail label and field, password label and field, button.
        emailField = addField(context, R.string.applause_login_email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = addField(context, R.string.applause_login_password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The button is added last, so it appears below both fields.
        loginButton = new Button(context);
        loginButton.setText(R.string.applause_login_button);
        loginButton.setOnClickListener(this);
        content.addView(loginButton);
    }

    /** A field with a label that shows while the field has text. */
    EditText addField(Context context, int hint, int inputType) {
        MagicLabel label = new MagicLabel(context);
        label.setText(hint);
        // INVISIBLE rather than GONE keeps the label's space, so the field does not jump when the
        // label shows.
        label.setVisibility(View.INVISIBLE);
        content.addView(label);
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        // The watcher toggles the label on every edit, based on whether the field is empty.
        field.addTextChangedListener(new LoginDialogLabelWatcher(label));
        content.addView(field);
        return field;
    }

    @Override
    public void onClick(View view) {
        // Only the e-mail is trimmed; the password is sent exactly as typed, spaces included.
        login(emailField.getText().toString().trim(), passwordField.getText().toString());
    }
}
