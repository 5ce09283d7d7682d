/*
 * Shows a modal dialog for editing one value: free text, a nickname, an email address or a mobile
 * number. The factory methods store the title, initial text and type in the fragment arguments,
 * and onCreateDialog reads them back. It shows either the phone group or the text group and wires
 * change callbacks so that updateButtonVisibility re-checks the input on every edit. isValid
 * applies a per-type rule, an optional validation listener may veto it, and the result enables or
 * disables OK. OK, the keyboard Done action and the phone widget's done button all go through
 * dismissWithText, which notifies the change listener and closes.
 */
package com.misadex.vision.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.util.EmailUtils;
import com.misadex.vision.util.MobileNumberUtils;

/**
 * Dialog used to edit text input. Optional input validation is available.
 */
public class EditTextDialog extends DialogFragment implements TextView.OnEditorActionListener {
    private static final String ARG_TYPE = "type";
    private static final String ARG_TEXT = "text";
    private static final String ARG_TITLE = "title";
    /**
     * Must match the whole string: only ASCII letters, digits and hyphens, 3 to 30 characters
     * long. For example "tv-fan1" matches, while "ab" (too short) and "tv fan" (space) do not.
     */
    private static final String NICKNAME_PATTERN = "^[a-zA-Z0-9\\-]{3,30}$";

    /**
     * Serves as the length filter for TYPE_STRING inputs and as the upper bound in isValid's
     * default branch, so plain text is capped at 20 characters after trimming.
     */
    private static final int MAX_STRING_LENGTH = 20;

    /**
     * Type codes stored under ARG_TYPE. They select the visible input group, the keyboard type,
     * the validation rule and how dismissWithText notifies.
     */
    private static final int TYPE_STRING = 0;
    private static final int TYPE_NICKNAME = 1;
    private static final int TYPE_EMAIL = 2;
    private static final int TYPE_PHONE = 3;
    private EditText mEditText;
    private View mClearBtn;

    private OnTextChangeListener mListener;
    private OnValidationListener mValidationListener;
    /**
     * Kept after creation so updateButtonVisibility can enable or disable the positive button.
     */
    private AlertDialogBuilder mBuilder;
    private AlertDialog mDialog;
    private QLVPhoneNumberInput mPhoneInput;
    /**
     * Set from the arguments in onCreateDialog. Until then it stays 0, which equals TYPE_STRING.
     */
    private int mType;

    public interface OnTextChangeListener {
        void onTextChange(EditTextDialog dialog, String text);
    }

    public static boolean isValidNickname(final String name) {
        return name != null && name.matches(NICKNAME_PATTERN);
    }

    /**
     * Lets the caller add its own check. It is consulted only after isValid passes, and a false
     * result keeps OK disabled.
     */
    public interface OnValidationListener {
        boolean onValidation(EditTextDialog dialog, String text);
    }

    public static EditTextDialog newStringInstance(int titleId, String text) {
        return newInstance(titleId, text, TYPE_STRING);
    }

    public static EditTextDialog newNicknameInstance(int titleId, String text) {
        return newInstance(titleId, text, TYPE_NICKNAME);
    }

    public static EditTextDialog newEmailInstance(int titleId, String text) {
        return newInstance(titleId, text, TYPE_EMAIL);
    }

    public static EditTextDialog newPhoneInstance(int titleId, String text) {
        return newInstance(titleId, text, TYPE_PHONE);
    }

    /**
     * All inputs go into the argument bundle rather than fields, so they survive fragment
     * re-creation and are re-read in onCreateDialog.
     */
    private static EditTextDialog newInstance(int titleId, String text, int type) {
        EditTextDialog f = new EditTextDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleId);
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_TYPE, type);
        f.setArguments(args);
        return f;
    }

    public void setOnTextChangeListener(final OnTextChangeListener listener) {
        mListener = listener;
    }

    public void setOnValidationListener(final OnValidationListener listener) {
        mValidationListener = listener;
    }

    /**
     * Phone dialogs return the phone widget's number. All other types return the text with leading
     * and trailing whitespace removed, so "  bob " gives "bob". Before onCreateDialog has looked
     * up the views, the result is "".
     */
    public String getText() {
        if (mType == TYPE_PHONE) {
            return mPhoneInput == null ? "" : mPhoneInput.getPhoneNumber();
        }
        return mEditText == null ? ""
            : CharMatcher.WHITESPACE.trimFrom(mEditText.getText().toString());
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt(ARG_TITLE);
        String text = getArguments().getString(ARG_TEXT);
        mType = getArguments().getInt(ARG_TYPE, TYPE_STRING);

        View view = getActivity().getLayoutInflater().inflate(
            R.layout.qlv_dialog_edit_text, null);

        mClearBtn = view.findViewById(R.id.action_clear);
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also re-runs validation, so the clear button and OK state
                // reflect the empty input.
                if (mClearBtn.getVisibility() == View.VISIBLE) {
                    mEditText.setText("");
                    updateButtonVisibility();
                }
            }
        });

        mEditText = (EditText) view.findViewById(R.id.input);
        mPhoneInput = (QLVPhoneNumberInput) view.findViewById(R.id.mobile);

        // The phone type uses the dedicated phone widget. Its change and done callbacks play the
        // same roles as the text watcher and editor action used for the other types.
        if (mType == TYPE_PHONE) {
            // MOBILE PHONE
            mPhoneInput.setPhoneNumber(text);
            mPhoneInput.setOnPhoneChangedListener(new QLVPhoneNumberInput.OnPhoneChangedListener() {
                @Override
                public void onPhoneChanged(CharSequence completePhoneNumber, boolean isValid) {
                    updateButtonVisibility();
                }
            });
            mPhoneInput.setOnDoneClickListener(new QLVPhoneNumberInput.OnDoneClickListener() {
                @Override
                public void onDoneClick(QLVPhoneNumberInput phoneInput, CharSequence phoneNumber,
                        boolean isValid) {
                    // Reads getActivity() at the time of the tap, whereas the OK button passes the
                    // activity captured when the dialog was built.
                    dismissWithText(getActivity());
                }
            });
            view.findViewById(R.id.phone_group).setVisibility(View.VISIBLE);
        } else {
            // OTHER TEXT INPUTS
            mEditText.setText(text);
            mEditText.setOnEditorActionListener(this);
            // Both onTextChanged and afterTextChanged call updateButtonVisibility, so every edit
            // refreshes the clear button and the OK state.
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    updateButtonVisibility();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateButtonVisibility();
                }
            });

            // setup input type
            mEditText.setInputType(getInputTypeForId(mType));

            // Only plain strings get a hard length filter. Nicknames are limited by the pattern
            // check, and email addresses by EmailUtils.
            if (mType == TYPE_STRING) {
                mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                    MAX_STRING_LENGTH) });
            }
            view.findViewById(R.id.text_group).setVisibility(View.VISIBLE);
        }

        // Captured once so the OK callback always hands the same activity to dismissWithText.
        final Activity activity = getActivity();
        mBuilder = new AlertDialogBuilder<>(getActivity());
        mDialog = mBuilder.setTitle(titleId).setView(view)
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels rather than calling dismissWithText, so no change listener is
                    // notified.
                    mDialog.cancel();
                }
            }).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener does not close the dialog itself; dismissWithText decides
                    // whether to notify and dismiss.
                    dismissWithText(activity);
                }
            }).addOnShowListener(new AlertDialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // This is the first point where updateButtonVisibility has an effect, because
                    // it does nothing until isShowing() is true.
                    updateButtonVisibility();
                }
            }).create();

        if (mType == TYPE_PHONE) {
            mPhoneInput.requestFocus();
        } else {
            mEditText.requestFocus();
        }

        // Requests the soft keyboard together with the dialog, so the focused field can be typed
        // into right away.
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return mDialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the current trimmed input under the same key that holds the initial text in the
        // arguments.
        bundle.putString(ARG_TEXT, getText());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed. Other actions return false so the editor keeps its
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dismissWithText(getActivity());
            return true;
        }
        return false;
    }

    /**
     * Checks if valid input for the type of this dialog.
     * 
     * @return true if valid
     */
    public boolean isValid() {
        // Nicknames only need to be non-blank here; the pattern check happens later in
        // dismissWithText. So "ab" enables OK, and tapping it then shows the incorrect-name alert.
        switch (mType) {
            case TYPE_NICKNAME:
                return !Strings.nullToEmpty(getText()).trim().isEmpty();
            case TYPE_EMAIL:
                return EmailUtils.isValid(getText());
            case TYPE_PHONE:
                return MobileNumberUtils.isMobile(getText());
            default:
                // Trimmed length must be 1 to 20. For example "hello" gives 5 and is valid, while
                // "   " gives 0 and is not.
                int len = Strings.nullToEmpty(getText()).trim().length();
                return len > 0 && len <= MAX_STRING_LENGTH;
        }
    }

    protected void dismissWithText(final Activity activity) {
        if (isValid()) {
            // The initial text, used to detect whether the value actually changed.
            String text = getArguments().getString(ARG_TEXT);
            String input = getText();
            if (mType == TYPE_NICKNAME) {
                // fire the listener if made a valid input,
                // otherwise tell the user with an alert dialog
                boolean matchesPattern = isValidNickname(input);

                // The dialog closes only when the pattern matches and a change listener is set.
                // Otherwise the alert is shown and the dialog stays open for correction.
                if (matchesPattern && mListener != null) {
                    mListener.onTextChange(this, input);
                    this.dismiss();
                } else {
                    new AlertDialogBuilder<>(activity)
                        .setTitle(R.string.wizard_incorrect_name_dialog_title)
                        .setMessage(R.string.wizard_incorrect_name_dialog_text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                }
            } else {
                if ((text == null || !text.equals(input)) && mListener != null) {
                    mListener.onTextChange(this, input);
                }
                this.dismiss();
            }
        }
    }

    protected void updateButtonVisibility() {
        // Skips callbacks that arrive while the dialog is not showing. The onShow listener
        // performs the first real update.
        if (mDialog.isShowing()) {
            // INVISIBLE keeps the button's space in the layout, so the field does not shift when
            // the button appears.
            mClearBtn.setVisibility(
                Strings.isNullOrEmpty(getText()) ? View.INVISIBLE : View.VISIBLE);
            boolean enabled = isValid();
            // The custom validator runs only after the built-in check passes, so it can disable OK
            // but never enable it for input that isValid rejects.
            if (mValidationListener != null && enabled) {
                enabled = mValidationListener.onValidation(this, getText());
            }
            mBuilder.setButtonEnabled(AlertDialog.BUTTON_POSITIVE, enabled);
        }
    }

    /**
     * Maps a type code to a keyboard input type. Nickname and string share the default text
     * keyboard with suggestions turned off.
     */
    public static int getInputTypeForId(final int id) {
        switch (id) {
            case TYPE_EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case TYPE_PHONE:
                return InputType.TYPE_CLASS_PHONE;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }
}
