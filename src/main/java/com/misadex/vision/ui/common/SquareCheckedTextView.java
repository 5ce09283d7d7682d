/*
 * Keeps a checked text view square by letting the normal measure pass run, then reporting the
 * measured width as the height as well.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

/**
 * Square checked text view
 */
public class SquareCheckedTextView
    extends AppCompatCheckedTextView
{
    public SquareCheckedTextView(Context context) {
        super(context);
    }

    public SquareCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A view measured 120 px wide reports 120x120, whatever height the parent offered.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
