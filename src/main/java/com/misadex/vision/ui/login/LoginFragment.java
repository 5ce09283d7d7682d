/*
 * Collects the login id and password and hands them to the single OnLoginListener, which
 * LoginActivity sets before showing the fragment. The id field is prefilled with AuthManager's
 * stored subscriber id. The OK button and the keyboard's send action both submit the form. The
 * keyboard is requested on resume and by the activity, but only acts once the views and the host
 * activity exist. Two links open URLs from string resources with ACTION_VIEW.
 */
package com.misadex.vision.ui.login;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.misadex.vision.QLVision;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

/**
 * A fragment handling the subscriber login
 */
public class LoginFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = "LoginFragment";

    private EditText mLoginId;
    private EditText mPassword;

    private OnLoginListener mListener;
    /**
     * Environment index passed to QLVision.setEnvironment on login. Only the picker changes it,
     * and the picker is configured only when isEnvironmentChangeEnabled is true.
     */
    private int mEnvironment = 0;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Falls back to the stored subscriber id while the view has not been created. That is the case
     * when LoginActivity refreshes a token without ever showing this fragment.
     */
    public String getLoginId() {
        if (mLoginId != null)
            return mLoginId.getText().toString();
        else
            return AuthManager.getInstance().getSubscriberContext().id;
    }

    public void setOnLoginListener(OnLoginListener listener) {
        mListener = listener;
    }

    /**
     * Focuses the id field when it is empty and the password field otherwise, then asks the input
     * method to show the keyboard. The null checks make calls before onViewCreated, or without a
     * host activity, do nothing.
     */
    public void showSoftInput() {
        if (null != mPassword && null != mLoginId && null != getActivity()) {
            View view = null;
            if(Strings.isNullOrEmpty(mLoginId.getText().toString())) {
                view = mLoginId;
            } else {
                view = mPassword;
            }
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftInput() {
        if (null != mPassword && null != mLoginId && null != getActivity()) {
            mLoginId.clearFocus();
            mPassword.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the password field's window token to close the keyboard for the fragment's
            // window.
            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mLoginId = (EditText) v.findViewById(R.id.login_id);
        mLoginId.setText(AuthManager.getInstance().getSubscriberContext().id);

        if (isEnvironmentChangeEnabled()) {
            configureEnvironmentPicker(v);
        }

        mPassword = (EditText) v.findViewById(R.id.password);
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action submits. Returning false for other actions leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    login();
                    return true;
                }
                return false;
            }
        });

        v.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { login(); }
        });

        v.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_login_forgot_password)));
                startActivity(intent);
            }
        });

        v.findViewById(R.id.registration_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_login_registration)));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showSoftInput();
    }

    /**
     * Without a listener nothing happens and the password is kept. Otherwise the environment is
     * applied first, the credentials are handed over, and the password is cleared so it is empty
     * if the form returns.
     */
    private void login() {
        if (null != mListener) {
            if (isEnvironmentChangeEnabled()) {
                QLVision.getInstance().setEnvironment(mEnvironment);
            }
            mListener.onLogin(mLoginId.getText().toString(), mPassword.getText().toString());
            mPassword.setText("");
            hideSoftInput();
        }
    }

    /**
     * Configures the environment picker on the provided <code>view</code> - there is a method
     * {@link #isEnvironmentChangeEnabled} conditioning the environment picker.
     *
     * @param view The root view of the picker.
     */
    private void configureEnvironmentPicker(View view) {
        NumberPicker environmentSpinner = (NumberPicker) view.findViewById(R.id.environment_spinner);
        environmentSpinner.setVisibility(View.VISIBLE);

        // The picker offers three entries from environments_array and starts on index 1. The
        // mEnvironment = 2 at the end matches that start, because no change event fires for the
        // initial value.
        environmentSpinner.setMinValue(0);
        environmentSpinner.setMaxValue(2);
        environmentSpinner.setValue(1);
        environmentSpinner.setDisplayedValues(getResources().getStringArray(R.array.environments_array));
        environmentSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Picker index 1 maps to environment 2, index 0 to 1, and index 2 to 0.
                switch (newVal){
                    case 1:
                        mEnvironment = 2;
                        break;
                    case 0:
                        mEnvironment = 1;
                        break;
                    default:
                        mEnvironment = 0;
                }
            }
        });
        mEnvironment = 2;
    }

    /**
     * Checks whether the ability to change the environment is enabled.
     *
     * @return {@code true} whether the ability to change the environment is enabled or {@code false}
     * if not.
     */
    private boolean isEnvironmentChangeEnabled() {
        return false;
    }

    public interface OnLoginListener {
        void onLogin(String id, String password);
    }
}
