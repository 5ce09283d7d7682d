package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a label above its value text, e.g. "Audio language" over "German". The label
 * comes from the layout's android:title and is left out when there is none; the value is set with
 * setText. The whole row is clickable.
 */
public class QLVLabelledTextView extends LinearLayout {

    private final TextView mText;

    public QLVLabelledTextView(Context context) {
        this(context, null);
    }

    public QLVLabelledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QLVLabelledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title}, defStyle, 0);
        CharSequence labelText = ta.getText(0);
        ta.recycle();

        TextView label = new TextView(context);
        label.setText(labelText);
        label.setAlpha(0.7f);
        // without a label (the layout may show it beside the row) only the value is shown
        label.setVisibility(labelText == null || labelText.length() == 0 ? GONE : VISIBLE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setText(int resId) {
        mText.setText(resId);
    }
}
