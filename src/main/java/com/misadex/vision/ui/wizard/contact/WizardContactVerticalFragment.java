/*
 * Portrait wizard step where tapping the email or mobile label opens an EditTextDialog prefilled
 * from ProfileWizardActivity. Each text change updates the label, saves the value to the activity
 * at once and recomputes the Next button state. Because values are already saved, Next only
 * advances the wizard. onResume rebuilds both flags from the activity's stored values.
 */
package com.misadex.vision.ui.wizard.contact;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.ui.common.EditTextDialog;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.ui.wizard.ProfileWizardActivity;
import com.misadex.vision.util.MobileNumberUtils;

/**
 * Wizard helps enter personal information (for vertical devices)
 */
public class WizardContactVerticalFragment extends Fragment {
    /**
     * Both dialogs use this tag.
     */
    private static final String TAG_DIALOG = "dialog";

    private TextView mMailEdit;
    private TextView mMobileEdit;
    private View mNextBtn;
    private boolean mHasEmail = false;
    private boolean mHasMobile = false;

    public static WizardContactVerticalFragment newInstance() {
        return new WizardContactVerticalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_contact_vertical_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
        mMailEdit = (TextView) view.findViewById(R.id.email);
        mMailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextDialog emailDialog = EditTextDialog.newEmailInstance(R.string.wizard_contact_enter_email, activity.getEmail());
                emailDialog.show(getFragmentManager(), TAG_DIALOG);
                emailDialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
                    @Override
                    public void onTextChange(EditTextDialog dialog, String text) {
                        // Any non-empty text counts here; no format check is made.
                        mHasEmail = !Strings.isNullOrEmpty(text);
                        mMailEdit.setText(text);
                        activity.saveEmail(text);
                        updateButtonVisibility();
                    }
                });
            }
        });
        mMobileEdit = (TextView) view.findViewById(R.id.mobile);
        mMobileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextDialog phoneDialog = EditTextDialog.newPhoneInstance(R.string.wizard_contact_enter_mobile, activity.getMobileNumber());
                phoneDialog.show(getFragmentManager(), TAG_DIALOG);
                phoneDialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
                    @Override
                    public void onTextChange(EditTextDialog dialog, String text) {
                        mHasMobile = !Strings.isNullOrEmpty(text);
                        // The label shows the formatted number but the raw text is saved. For
                        // example, "0791234567" is displayed as "+41 79 123 45 67".
                        mMobileEdit.setText(MobileNumberUtils.formatNumber(text));
                        activity.saveMobileNumber(text);
                        updateButtonVisibility();
                    }
                });
            }
        });

        mNextBtn = view.findViewById(R.id.action_ok);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showNextStep();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flags start from the values already stored in the activity, and dialog callbacks
        // update them later.
        final ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
        mHasEmail = !Strings.isNullOrEmpty(activity.getEmail());
        mHasMobile = !Strings.isNullOrEmpty(activity.getMobileNumber());
        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        // Either value alone is enough to pass true.
        Enabler.toggleView(mNextBtn, mHasEmail || mHasMobile);
    }
}
