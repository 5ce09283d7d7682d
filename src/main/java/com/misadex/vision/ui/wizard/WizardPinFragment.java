/*
 * Collects a PIN on a wizard page through a QLVPINInput and hands it to ProfileWizardActivity.
 * Every change is copied into mPin, and the next button is enabled only when the input reports
 * completion and mPin is non-empty. The keyboard's done action (only when complete) and the next
 * button both call savePin, which stores the PIN and advances the wizard. The soft keyboard
 * follows the fragment's user-visible hint.
 */
package com.misadex.vision.ui.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.ui.common.QLVPINInput;
import com.misadex.vision.ui.style.Enabler;

/**
 * A simple PIN input fragment.
 *
 */
public class WizardPinFragment extends Fragment {

    private QLVPINInput mPinField;
    private String mPin;
    private View mNextBtn;


    public static WizardPinFragment newInstance() {
        return new WizardPinFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_pin_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPinField = (QLVPINInput) view.findViewById(R.id.pin);
        mPinField.setOnPINChangedListener(new QLVPINInput.OnPINChangedListener() {
            @Override
            public void onPINChanged(CharSequence pin, boolean completed) {
                setPin(pin.toString());
                updateButtonVisibility(completed);
            }
        });
        mPinField.setOnDoneClickListener(new QLVPINInput.OnDoneClickListener() {
            @Override
            public void onDoneClick(QLVPINInput qlvpinInput, CharSequence pin, boolean completed) {
                // A done press on an incomplete PIN is ignored.
                if (completed) {
                    setPin(pin.toString());
                    savePin();
                }
            }
        });

        mNextBtn = view.findViewById(R.id.action_ok);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePin();
            }
        });
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows the keyboard when this page becomes visible and hides it when the user leaves it.
        if (isVisibleToUser) {
            showSoftInput();
        } else {
            hideSoftInput();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the button state after a resume, when completion is only known from the
        // stored PIN; for example "12" has length 2, so the button stays disabled.
        updateButtonVisibility(Strings.nullToEmpty(mPin).length() == 4);
    }


    private void showSoftInput() {
        // The visibility hint can arrive before onViewCreated assigns mPinField, hence the null
        // check.
        if (mPinField != null) {
            mPinField.showSoftInput();
        }
    }

    private void hideSoftInput() {
        if (mPinField != null) {
            mPinField.hideSoftInput();
        }
    }

    private void setPin(String pin) {
        mPin = pin;
    }

    private void savePin() {
        ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
        // Disables the button and hides the keyboard before handing over, so the page is inert
        // while the activity moves to the next step.
        updateButtonVisibility(false);
        hideSoftInput();
        activity.savePin(mPin);
        activity.showNextStep();
    }


    private void updateButtonVisibility(boolean completed) {
        Enabler.toggleView(mNextBtn, completed && !Strings.isNullOrEmpty(mPin));
    }
}
