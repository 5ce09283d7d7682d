/*
 * Collects a numeric PIN through an invisible EditText stretched over a centred row of inflated
 * box views, and mirrors only the text length into the boxes as dots. Every text change refreshes
 * all boxes and reports the PIN and its completeness to the change listener. The keyboard's Done
 * action reports the same values to the done listener, while focus changes only move the selection
 * mark. showSoftInput and hideSoftInput move the focus and the keyboard together, and
 * setPinInputErrorColor recolours the boxes without touching the entered digits.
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

import com.misadex.vision.R;

/**
 * Shows a four-digit PIN as a row of boxes, one dot per entered digit. Input goes to a hidden
 * EditText laid over the boxes, and each change is mirrored into the boxes; the listener hears the
 * PIN and whether all four digits are there.
 */
public class QLVPINInput extends FrameLayout {

    public interface OnPINChangedListener {
        void onPINChanged(CharSequence pin, boolean completed);
    }

    public interface OnDoneClickListener {
        void onDoneClick(QLVPINInput input, CharSequence pin, boolean completed);
    }

    /**
     * Sets the number of boxes, the EditText's length filter and the completeness test in both
     * listeners, so changing it changes all three together.
     */
    private static final int NUMBER_OF_DIGITS = 4;

    private static final String DIGIT_MASK = "\u2022";

    private static final int PIN_ERROR_COLOR = Color.RED;

    private final TextView mDigits[];

    private final EditText mEditText;

    private OnPINChangedListener mListener;

    private OnDoneClickListener mDoneListener;

    public QLVPINInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // R.style.QLVPINInput is the fallback style, so the spacing can come from the layout, from
        // the theme attribute passed as defStyle, or from that style.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.QLVPINInput, defStyle, R.style.QLVPINInput);
        // The first attribute of the styleable gives the right margin of every box, with a default
        // of 24 px.
        int digitSpacing = ta.getDimensionPixelSize(0, 24);
        ta.recycle();

        LinearLayout digitsLayout = new LinearLayout(getContext());
        digitsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        digitsLayout.setGravity(Gravity.CENTER);
        addView(digitsLayout);

        mDigits = new TextView[NUMBER_OF_DIGITS];
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each inflate with attachToRoot true appends one box to digitsLayout, so child i is the
        // box just inflated; this holds while digitsLayout has no other children and the inflated
        // root is a TextView, as the cast requires.
        for (int i = 0; i < NUMBER_OF_DIGITS; i++) {
            inflater.inflate(R.layout.qlv_number_box, digitsLayout, true);
            final TextView view = (TextView) digitsLayout.getChildAt(i);
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Every box, the last one included, gets the margin, and the trailing margin counts in
            // the centred row's width.
            params.rightMargin = digitSpacing;
            view.setLayoutParams(params);
            mDigits[i] = view;
        }

        // a hidden edittext on top of the boxes takes the touches, the focus and the input
        mEditText = new EditText(getContext());
        mEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The length filter caps input at four characters, so afterTextChanged never sees a longer
        // text and the selected index is at most 4, where no box exists and none is selected.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NUMBER_OF_DIGITS)});
        // The number class with the password variation asks the input method for a numeric keypad.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        mEditText.setCursorVisible(false);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Zero text size and zero alpha hide the typed digits, yet the EditText still takes
        // touches and focus because it is added after the boxes and so lies on top of them.
        mEditText.setTextSize(0);
        mEditText.setAlpha(0);
        addView(mEditText);
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each box is rebuilt from the length alone: with "12", boxes 0 and 1 show a dot,
                // boxes 2 and 3 a space, and box 2 is selected; with four digits no box is
                // selected.
                for (int i = 0; i < mDigits.length; i++) {
                    // The box at index length is selected to mark the next slot.
                    mDigits[i].setText(i < editable.length() ? DIGIT_MASK : " ");
                    mDigits[i].setSelected(i == editable.length());
                }
                if (mListener != null) {
                    // The Editable itself is passed, so a listener that keeps it sees later edits;
                    // completed is true only at exactly four characters.
                    mListener.onPINChanged(editable, editable.length() == NUMBER_OF_DIGITS);
                }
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
                    // Uses the same selection rule as afterTextChanged, but clears the mark when
                    // focus is lost, so no box looks active while the input is left.
                    mDigits[i].setSelected(hasFocus && i == mEditText.length());
                }
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is reported whether or not all four digits are there; only Done is consumed
                // by returning true, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mDoneListener != null) {
                        mDoneListener.onDoneClick(QLVPINInput.this, v.getText(), v.length() == NUMBER_OF_DIGITS);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public QLVPINInput(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QLVPINInput(final Context context) {
        this(context, null);
    }

    /**
     * Focus is requested first so the keyboard is shown for the hidden EditText; SHOW_IMPLICIT
     * leaves it to the system whether the keyboard actually appears.
     */
    public void showSoftInput() {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftInput() {
        // Clearing focus also clears the box selection through the focus listener; the window
        // token is null while the view is not attached.
        mEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public void setOnPINChangedListener(OnPINChangedListener listener) {
        mListener = listener;
    }

    public void setOnDoneClickListener(OnDoneClickListener listener) {
        mDoneListener = listener;
    }

    /**
     * Shows the boxes in the error colour, e.g. after a wrong PIN.
     */
    public void setPinInputErrorColor() {
        // Only the text colour changes, and nothing in this class sets it back; the digits and the
        // listeners stay as they are.
        for (TextView digit : mDigits) {
            digit.setTextColor(PIN_ERROR_COLOR);
        }
    }
}
