/*
 * A phone-number entry widget that draws four fixed prefix characters and eight digit boxes, with
 * a transparent, zero-size EditText laid over them to receive the keystrokes. On each text change
 * the EditText's characters are copied into the boxes, the next empty box is marked selected, and
 * the change listener gets the prefixed number and a flag saying whether all eight digits are
 * present. The IME Done action calls the done listener. BlockedEditText keeps the cursor at the
 * end, so input can only append or delete the last digit. setPhoneNumber strips the prefix before
 * loading text into the EditText, and getPhoneNumber and the change callback add it back.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.misadex.vision.R;

import java.util.Arrays;

public class QLVPhoneNumberInput extends FrameLayout {

    private static final String TAG = "QLVPhoneNumberInput";

    public interface OnPhoneChangedListener {
        void onPhoneChanged(CharSequence phone, boolean complete);
    }

    public interface OnDoneClickListener {
        void onDoneClick(QLVPhoneNumberInput phoneInput, CharSequence phone, boolean complete);
    }

    /**
     * Loop indexes, stored as strings, before which a half-width spacer box is inserted. With
     * twelve positions this splits the boxes into groups of 3, 2, 3 and 4 (indexes 0-2, 3-4, 5-7,
     * 8-11).
     */
    private static final String[] GAP_INDEX = {"3", "5", "8"};

    /**
     * Total boxes drawn: the prefix boxes plus the editable ones (4 + 8).
     */
    private static final int NUMBER_OF_DIGITS = 12;

    private static final String PHONE_PREFIX = "+417";

    /**
     * Box i below this count shows PHONE_PREFIX.charAt(i), so this must not exceed the prefix
     * length. NUMBER_OF_DIGITS minus this must equal mNumberOfEditableDigits, or the index into
     * mDigits runs past its end.
     */
    private static final int DIGITS_WITHOUT_PLACEHOLDER = 4;

    private final int mNumberOfEditableDigits;

    private final TextView mDigits[];

    private final EditText mEditText;

    private OnPhoneChangedListener mListener;

    private OnDoneClickListener mDoneListener;

    public QLVPhoneNumberInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.QLVPINInput, defStyle, R.style.QLVPINInput);
        // Fixed at 8 and not read from attributes. It is also the LengthFilter limit and the
        // length at which the number counts as complete.
        mNumberOfEditableDigits = 8;
        // Only the dimension at index 0 of the styled attributes is read; it becomes each box's
        // right margin, defaulting to 24 px.
        int digitSpacing = ta.getDimensionPixelSize(0, 24);
        ta.recycle();

        // create a LinearLayout to control all Digits
        LinearLayout digitsLayout = new LinearLayout(getContext());
        digitsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        digitsLayout.setGravity(Gravity.CENTER);
        addView(digitsLayout);

        mDigits = new TextView[mNumberOfEditableDigits];
        // inflate all Phone number Digits in Digit layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // gapCounter counts the spacers inserted so far, so box i is child i + gapCounter. For
        // example, at i = 5 the spacers before 3 and 5 already exist, so the box is child 7.
        for (int i = 0, gapCounter = 0; i < NUMBER_OF_DIGITS; i++) {
            if (Arrays.asList(GAP_INDEX).contains(Integer.toString(i))) { // add gap if needed
                inflater.inflate(R.layout.qlv_number_box, digitsLayout, true);
                final TextView gap = (TextView) digitsLayout.getChildAt(i + gapCounter);
                LinearLayout.LayoutParams gapLayoutParam = (LinearLayout.LayoutParams) gap.getLayoutParams();
                // A spacer is an ordinary box at half width with no background, so it shows only
                // space.
                gapLayoutParam.width /= 2;
                gap.setBackground(null);
                gap.setLayoutParams(gapLayoutParam);
                gapCounter++;
            }
            inflater.inflate(R.layout.qlv_number_box, digitsLayout, true);
            final TextView view = (TextView) digitsLayout.getChildAt(i + gapCounter);
            // Prefix boxes lose their placeholder background, which sets them apart from the
            // editable boxes.
            if (i < DIGITS_WITHOUT_PLACEHOLDER) {
                view.setBackground(null);
            }
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.rightMargin = digitSpacing;
            view.setLayoutParams(params);
            if (i >= DIGITS_WITHOUT_PLACEHOLDER) {
                // Editable boxes are stored from index 0, so mDigits[0] is the fifth box drawn.
                mDigits[i - DIGITS_WITHOUT_PLACEHOLDER] = view;
            } else {
                view.setText(String.valueOf(PHONE_PREFIX.charAt(i)));
            }
        }
        // add a "blocked" edittext on top of our Digits
        mEditText = new BlockedEditText(getContext());
        // The EditText covers the whole widget, so a tap anywhere focuses it and opens the
        // keyboard.
        mEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mNumberOfEditableDigits)});
        // Numeric input class with the password variation.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        mEditText.setTextIsSelectable(false);
        mEditText.setCursorVisible(false);
        mEditText.setMovementMethod(null);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // A text size of 0 and alpha of 0 hide the EditText's own text; only the boxes show the
        // digits.
        mEditText.setTextSize(0);
        mEditText.setAlpha(0);
        addView(mEditText);
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable editable) {
                for (int i = 0; i < mDigits.length; i++) {
                    // Positions past the current length get a space, which clears digits left over
                    // after a deletion.
                    mDigits[i].setText(i < editable.length() ? String.valueOf(editable.charAt(i)) : " ");
                    // Marks the box where the next digit goes. Once all eight are filled, i never
                    // equals the length, so no box is selected.
                    mDigits[i].setSelected(i == editable.length());
                }
                // Fires on every edit, including the one made by setPhoneNumber, with complete
                // true only at exactly eight digits.
                onPhoneChanged(editable, editable.length() == mNumberOfEditableDigits);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                for (int i = 0; i < mDigits.length; i++) {
                    // When focus is lost no box stays selected; when focus is gained the box after
                    // the last digit is selected again.
                    mDigits[i].setSelected(hasFocus && i == mEditText.length());
                }
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The done listener is called whether or not the number is complete. Only a
                    // full number also re-sends a change event with complete true. Returning true
                    // consumes the Done action.
                    boolean complete = v.length() == mNumberOfEditableDigits;
                    if (complete) {
                        onPhoneChanged(v.getText(), true);
                    }
                    if (mDoneListener != null) {
                        mDoneListener.onDoneClick(QLVPhoneNumberInput.this, v.getText(), complete);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public QLVPhoneNumberInput(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QLVPhoneNumberInput(final Context context) {
        this(context, null);
    }

    public void showSoftInput() {
        if (mEditText != null) {
            // Focus is requested first so that the keyboard attaches to the hidden EditText.
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftInput() {
        if (mEditText != null) {
            mEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    public void setOnPhoneChangedListener(OnPhoneChangedListener listener) {
        this.mListener = listener;
    }

    public void setOnDoneClickListener(OnDoneClickListener listener) {
        this.mDoneListener = listener;
    }

    /**
     * Returns the prefix followed by the typed digits, e.g. "+417" + "12345678".
     */
    public String getPhoneNumber() {
        return Strings.nullToEmpty(PHONE_PREFIX + mEditText.getText().toString());
    }

    public void setPhoneNumber(String phone) {
        if (!Strings.isNullOrEmpty(phone)) {
            // Drops the first four characters when the input starts with "+", otherwise three,
            // e.g. "+41712345678" becomes "12345678". Only the length is used; the removed
            // characters are not compared with the prefix.
            phone = phone.substring(phone.startsWith("+") ? PHONE_PREFIX.length() : PHONE_PREFIX.length() - 1);
            // A remainder longer than eight digits is ignored and leaves the current text
            // unchanged.
            if (phone.length() <= mNumberOfEditableDigits) {
                mEditText.setText(phone);
                // Puts the cursor at the end, the only position BlockedEditText accepts.
                mEditText.setSelection(phone.length(), phone.length());
            }
        }
    }

    private void onPhoneChanged(CharSequence phone, boolean complete) {
        if (mListener != null) {
            // Listeners always receive the full number with the prefix prepended.
            mListener.onPhoneChanged(PHONE_PREFIX + phone, complete);
        }
    }

    /**
     * An EditText whose selection is always collapsed at the end of its text.
     */
    private static class BlockedEditText extends EditText {

        public BlockedEditText(Context context) {
            super(context);
        }

        @Override
        public void onSelectionChanged(int selStart, int selEnd) {
            final CharSequence text = getText();
            if (text != null) {
                if (selStart != text.length() || selEnd != text.length()) {
                    // The setSelection call triggers this method again with end positions, which
                    // then reach super. The return keeps the rejected selection from being passed
                    // on.
                    setSelection(text.length(), text.length());
                    return;
                }
            }
            super.onSelectionChanged(selStart, selEnd);
        }
    }
}
