package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a label above its value text, e.g. "Audio language" over "German". The label
 * comes from the layout's android:title; the value is set with setText. The whole row is
 * clickable.
 */
public class QLVLabelledTextView extends LinearLayout {

    private final TextView mLabel;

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
        setClickable(true);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title}, defStyle, 0);
        CharSequence label = ta.getText(0);
        ta.recycle();

        mLabel = new TextView(context);
        mLabel.setText(label);
        mLabel.setAlpha(0.7f);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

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
