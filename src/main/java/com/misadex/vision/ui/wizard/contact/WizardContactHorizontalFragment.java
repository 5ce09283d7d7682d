/*
 * Collects an email address or a mobile number in one wizard step, where a two-entry list chooses
 * which input is shown. The email watcher and the phone listeners keep the latest text and a
 * validity flag in fields, then recompute the Next button state. Next saves every value whose flag
 * is set to the hosting ProfileWizardActivity and moves to the next step. The soft keyboard
 * follows the selected entry and the user-visible hint. setupContactsType runs in onViewCreated,
 * so mContactList exists before onResume reads it.
 */
package com.misadex.vision.ui.wizard.contact;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.QLVPhoneNumberInput;
import com.misadex.vision.ui.settings.ManagementContextProvider;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.ui.wizard.ProfileWizardActivity;
import com.misadex.vision.util.EmailUtils;
import com.misadex.vision.util.MobileNumberUtils;

/**
 * Wizard helps enter personal information (for horizontal devices)
 */
public class WizardContactHorizontalFragment extends Fragment {
    /**
     * These positions must match the order of the entries in the string array shown by the contact
     * list.
     */
    private static final int POSITION_EMAIL = 0;
    private static final int POSITION_MOBILE = 1;

    private EditText mMailEdit;
    private LinearLayout mMobileEdit;
    private QLVPhoneNumberInput mPhoneInput;
    private View mNextBtn;
    private ListView mContactList;
    private ArrayAdapter<String> mContactAdapter;
    private ManagementContextProvider mProvider;
    /**
     * Latest raw text of each input, kept even when invalid; it is saved only while the matching
     * flag is true.
     */
    private String mEmail;
    private String mMobile;
    private boolean mHasEmail = false;
    private boolean mHasMobile = false;
    /**
     * Gates showing the keyboard, so a fragment that is not visible never pops it up.
     */
    private boolean mIsVisibleToUser = false;

    public static WizardContactHorizontalFragment newInstance() {
        return new WizardContactHorizontalFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ManagementContextProvider, otherwise attaching throws a
            // ClassCastException that names the interface.
            mProvider = (ManagementContextProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("activity must implement " + ManagementContextProvider.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_contact_horizontal_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMailEdit = (EditText) view.findViewById(R.id.email);
        mMobileEdit = (LinearLayout) view.findViewById(R.id.wizard_number_layout);
        mPhoneInput = (QLVPhoneNumberInput) view.findViewById(R.id.mobile);
        mNextBtn = view.findViewById(R.id.action_ok);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileWizardActivity activity = (ProfileWizardActivity) getActivity();
                setSoftInputVisibility(false);
                // Both values are saved when both are valid, whichever list entry is selected.
                if (mHasMobile) {
                    activity.saveMobileNumber(mMobile);
                }
                if (mHasEmail) {
                    activity.saveEmail(mEmail);
                }
                activity.showNextStep();
            }
        });
        mPhoneInput.setOnDoneClickListener(new QLVPhoneNumberInput.OnDoneClickListener() {
            @Override
            public void onDoneClick(QLVPhoneNumberInput view, CharSequence number, boolean valid) {
                // Reads the number from the input widget itself rather than the callback argument,
                // then clicks Next only if the button is enabled.
                mMobile = mPhoneInput.getPhoneNumber().toString();
                mPhoneInput.hideSoftInput();
                if (mNextBtn.isEnabled()) {
                    mNextBtn.callOnClick();
                }
            }
        });
        mPhoneInput.setOnPhoneChangedListener(new QLVPhoneNumberInput.OnPhoneChangedListener() {
            @Override
            public void onPhoneChanged(CharSequence newNumber, boolean valid) {
                mMobile = newNumber.toString();
                // For example, "079 123 45 67" normalizes to "+41791234567", which matches the
                // Swiss mobile pattern, so the flag becomes true.
                mHasMobile = MobileNumberUtils.isMobile(mMobile);
                updateButtonVisibility();
            }
        });
        mMailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEmail = s.toString();
                mHasEmail = EmailUtils.isValid(mEmail);
                updateButtonVisibility();
            }
        });
        mMailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                // Consumes only the Done action and forwards it to Next when enabled; other
                // actions return false and keep their default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    setSoftInputVisibility(false);
                    if (mNextBtn.isEnabled()) {
                        mNextBtn.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });
        setupContactsType(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the visible field and the button state for the currently checked entry when
        // the fragment comes back.
        updateEditFieldsVisibility(mContactList.getCheckedItemPosition());
        updateButtonVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before the keyboard call, because the two-argument setSoftInputVisibility reads
        // this flag. The hint may arrive before the view exists; the one-argument overload then
        // does nothing.
        mIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            setSoftInputVisibility(true);
        } else {
            setSoftInputVisibility(false);
        }
    }


    @Override
    public void onDetach() {
        mProvider = null;
        super.onDetach();
    }

    private void updateButtonVisibility() {
        // && binds tighter than ||, so only the selected entry's value counts. For example, a
        // valid email with the mobile entry selected and an invalid number gives false.
        Enabler.toggleView(mNextBtn,
                    mHasEmail && mContactList.getCheckedItemPosition() == POSITION_EMAIL
                    || mHasMobile && mContactList.getCheckedItemPosition() == POSITION_MOBILE
        );
    }

    private void setupContactsType(View container) {
        String[] items = getResources().getStringArray(R.array.wizard_contact_details_items);
        mContactAdapter = new ArrayAdapter<>(getActivity(),
              R.layout.select_dialog_item, items);
        mContactList = (ListView) container.findViewById(R.id.wizard_contact_type_list);
        mContactList.setAdapter(mContactAdapter);
        // Email, at position 0, starts selected.
        mContactList.setItemChecked(0, true);
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateEditFieldsVisibility(position);
                updateButtonVisibility();
            }
        });
    }

    private void updateEditFieldsVisibility(int position) {
        if (position == POSITION_EMAIL) {
            // Hides the keyboard for the other input by passing its position explicitly, since the
            // checked position already points at the new entry. The keyboard for the new one is
            // then shown through the checked position. Positions other than the two constants
            // change nothing.
            setSoftInputVisibility(false, 1);
            mMobileEdit.setVisibility(View.GONE);
            mMailEdit.setVisibility(View.VISIBLE);
            setSoftInputVisibility(true);
        } else if (position == POSITION_MOBILE) {
            setSoftInputVisibility(false, 0);
            mMailEdit.setVisibility(View.GONE);
            mMobileEdit.setVisibility(View.VISIBLE);
            setSoftInputVisibility(true);
        }
    }

    private void setSoftInputVisibility(boolean show) {
        // Does nothing until setupContactsType has created the list.
        if(mContactList != null) {
            setSoftInputVisibility(show, mContactList.getCheckedItemPosition());
        }
    }

    private void setSoftInputVisibility(boolean show, int position) {
        if (position == POSITION_EMAIL) {
            if (mMailEdit != null) {
                // Focus moves to the email field even when hiding, and hiding uses that field's
                // window token. The mobile branch leaves showing and hiding to
                // QLVPhoneNumberInput.
                mMailEdit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (show && mIsVisibleToUser) {
                    inputManager.showSoftInput(mMailEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    inputManager.hideSoftInputFromWindow(mMailEdit.getWindowToken(), 0);
                }
            }
        } else if (position == POSITION_MOBILE) {
            if (mPhoneInput != null) {
                if (show && mIsVisibleToUser) {
                    mPhoneInput.showSoftInput();
                } else {
                    mPhoneInput.hideSoftInput();
                }
            }
        }
    }
}
