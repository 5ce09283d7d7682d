package com.norvavo.android.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.session.QaLoginHandler;

/**
 * Base of the login dialogs: a title, the dialog's own fields, and a line for a failed login. A
 * login runs through the QA login handler; an accepted one closes the dialog and shows the test
 * cycle choice (when the server offers cycles) and the tutorial (when the bootstrap asks for it).
 */
public class LoginDialog extends ApplauseDialog implements QaLoginHandler.OnLoginFinishedListener {

    final LinearLayout content;
    final TextView titleView;
    final TextView errorView;

    public LoginDialog(Context context) {
        super(context);
        setCancelable(false);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setText(R.string.applause_login_title);
        titleView.setTextSize(20);
        content.addView(titleView);
        errorView = new TextView(context);
        errorView.setTextColor(Color.rgb(0xc6, 0x28, 0x28));
        errorView.setVisibility(View.GONE);
        content.addView(errorView);
        setContentView(content);
    }

    void login(String email, String password) {
        errorView.setVisibility(View.GONE);
        QaLoginHandler loginHandler = DaggerInjector.get().getQaLoginHandler();
        loginHandler.setOnLoginFinishedListener(this);
        loginHandler.login(email, password);
    }

    @Override
    public void onLoginFinished(LoginResponse loginResponse) {
        if (loginResponse.status != LoginResponse.Status.OK) {
            errorView.setText(loginResponse.status == LoginResponse.Status.BAD_CREDENTIALS
                    ? R.string.applause_login_bad_credentials : R.string.applause_login_failed);
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        dismiss();
        if (loginResponse.bootstrap.getConfiguration().getShowTutorial()) {
            DaggerInjector.get().getTutorialDialog().show();
        }
        if (!loginResponse.testCycles.isEmpty()) {
            TestCycleDialog testCycleDialog = DaggerInjector.get().getTestCycleDialog();
            testCycleDialog.setTestCycles(loginResponse.testCycles);
            testCycleDialog.show();
        }
    }
}
