/*
 * Lets the user enter a nickname for a new profile on a wizard page and advance only with a name
 * that passes the checks. The text watcher copies every edit into mName and toggles the next and
 * clear buttons. Pressing Enter or the next button first applies EditTextDialog.isValidNickname
 * and then runs checkUniquenessAndSaveName. Outside a first installation, that method fetches the
 * subscriber's profiles through SSO and rejects a name that matches one of them ignoring case. A
 * unique name is handed to ProfileWizardActivity, which then shows the next step.
 */
package com.misadex.vision.ui.wizard;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.EditTextDialog;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.style.Enabler;

import java.util.List;

/**
 * A simple name input fragment.
 *
 */
public class WizardNameFragment extends Fragment {

    private EditText mEditText;
    private View mNextBtn;
    private View mClearBtn;
    private String mName;
    /**
     * True while a profile request is in flight, so a second Enter press or click does not send
     * another request.
     */
    private boolean mCheckPending;

    private static final String SAVED_PROFILE_NAME = "profileName";


    public static WizardNameFragment newInstance() {
        return new WizardNameFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_name_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mClearBtn = view.findViewById(R.id.action_clear);
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNameFragment.this.mEditText.setText("");
            }
        });

        mEditText = (EditText) view.findViewById(R.id.profile_name);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged ( CharSequence s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps mName equal to the field contents on every edit, because the Enter and
                // next handlers validate mName and not the field.
                setText(s.toString());

                if (Strings.isNullOrEmpty(s.toString())) {
                    mClearBtn.setVisibility(View.GONE);
                } else {
                    mClearBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN runs the check once per key press rather than again
                // on key up. Returning false leaves the key event unconsumed.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (EditTextDialog.isValidNickname(mName)) {
                        checkUniquenessAndSaveName();
                    }
                    else {
                        showDialog(R.string.wizard_incorrect_name_dialog_text);
                    }
                }
                return false;
            }
        });
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm =
                        (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                if (hasFocus) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mNextBtn = view.findViewById(R.id.action_ok);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EditTextDialog.isValidNickname(mName)) {
                    // Disabling the button stops repeat taps. It is re-enabled by the success and
                    // error callbacks and by the first-installation branch.
                    mNextBtn.setEnabled(false);
                    checkUniquenessAndSaveName();
                    if (mEditText != null) {
                        mEditText.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    }
                }
                else {
                    showDialog(R.string.wizard_incorrect_name_dialog_text);
                }
            }
        });

        // The name held by the activity wins; the saved state is used only when the activity has
        // none, for example after the fragment is recreated.
        mName = getWizardActivity().getNewProfileName();
        if (Strings.isNullOrEmpty(mName) && savedInstanceState != null) {
            mName = savedInstanceState.getString(SAVED_PROFILE_NAME);
        }
        if (!Strings.isNullOrEmpty(mName)) {
            // Setting the field text fires the watcher, which calls setText again with the same
            // value, so mName ends up as the restored name either way.
            setText(mName);
            mEditText.setText(Strings.nullToEmpty(mName));
        }

        // Also covers the empty case skipped above, where the next button starts disabled.
        Enabler.toggleView(mNextBtn, !Strings.isNullOrEmpty(mName));

        mEditText.requestFocus();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when nothing was typed, which the restore path treats as empty.
        outState.putString(SAVED_PROFILE_NAME, mName);
    }


    /**
     * Assumes the host activity is a ProfileWizardActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private ProfileWizardActivity getWizardActivity() {
        return (ProfileWizardActivity) getActivity();
    }


    /**
     * Only non-emptiness enables the button here; the stricter nickname rule is applied when the
     * user tries to advance.
     */
    private void setText(String name) {
        boolean isValid = !Strings.isNullOrEmpty(name);

        mName = name;
        Enabler.toggleView(mNextBtn, isValid);
    }

    /**
     * Non-cancelable alert with a single OK button and no click listener, titled as an
     * incorrect-name error whatever the message.
     */
    private void showDialog(int messageResId) {
        new AlertDialogBuilder<>(getWizardActivity())
                .setTitle(R.string.wizard_incorrect_name_dialog_title)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    private void checkUniquenessAndSaveName() {
        if (!getWizardActivity().isFirstInstallation()) {
            // Drops the call while an earlier request is still pending.
            if (mCheckPending) {
                return;
            }
            mCheckPending = true;
            SSO.add(new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(),
                new Response.Listener<List<Profile>>() {
                    @Override
                    public void onResponse(List<Profile> response) {
                        mCheckPending = false;
                        // The response can arrive after the fragment has left its activity, so it
                        // is ignored then to avoid casting and using a null activity.
                        if (getActivity() == null) {
                            return;
                        }
                        boolean uniqueName = true;
                        for (Profile p : response) {
                            // The comparison ignores case, so "Anna" typed against an existing
                            // "anna" gives 0, shows the not-unique dialog and stops scanning.
                            if (mName.compareToIgnoreCase(p.nickname) == 0) {
                                showDialog(R.string.wizard_not_unique_name_dialog_text);
                                uniqueName = false;
                                break;
                            }
                        }
                        if (uniqueName) {
                            getWizardActivity().saveProfileName(mName);
                            getWizardActivity().showNextStep();
                            mNextBtn.setEnabled(true);
                        }
                    }
                }, new ErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Clears the pending flag before showing the error, so the user can try
                        // again.
                        mCheckPending = false;
                        showAlert(volleyError, volleyError.getMessage());
                        mNextBtn.setEnabled(true);
                    }
                }));
        } else {
            // On first installation there are no existing profiles to compare against, so the name
            // is saved without a network call.
            getWizardActivity().saveProfileName(mName);
            getWizardActivity().showNextStep();
            mNextBtn.setEnabled(true);
        }
    }
}
