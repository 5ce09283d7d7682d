/*
 * Picks the button's text size through ButtonUtils.updateTextSize, passing a normal and a small
 * size read from the QLVButton styleable with dimension-resource fallbacks, and repeats that
 * choice whenever the text or the laid-out size changes. onTextChanged marks the text as changed
 * and requests a layout; onLayout then resizes before the superclass lays out. The stored last
 * size and the flag keep repeated layouts of an unchanged button from resizing again.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.misadex.vision.R;
import com.misadex.vision.util.ButtonUtils;

public class Button extends AppCompatCheckedTextView {

    /**
     * True if the text changed and the layout wasn't executed yet
     */
    private boolean mTextChanged = true;

    /**
     * Last width and height
     */
    private int mLastButtonWidth;
    private int mLastButtonHeight;

    private final float mSize;
    private final float mSmallSize;


    public Button(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.QLVButton);
        try {
            // Index 0 of the styleable holds the normal size and index 1 the small one; each falls
            // back to its dimension resource when the attribute is absent.
            mSize = attributes.getDimension(0, getResources().getDimension(R.dimen.button_text_size_normal));
            mSmallSize = attributes.getDimension(1,getResources().getDimension(R.dimen.button_text_size_small));
        } finally {
            // The finally block recycles the TypedArray even when a lookup throws.
            attributes.recycle();
        }
    }

    public Button(final Context context) {
        this(context, null);
    }


    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Check if anything changed
        boolean forceLayout = !text.equals(getText()) || after != before;
        super.onTextChanged(text, start, before, after);
        if (forceLayout) {
            mTextChanged = true;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(final int myWidth, final int myHeight) {
        super.onMeasure(myWidth, myHeight);
        // This gets executed after a text change and a layout
        if (mTextChanged && mLastButtonWidth == myWidth && mLastButtonHeight == myHeight) {
            updateTextSize(myWidth, myHeight);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Example: left 10 and right 110 give a width of 100; if the stored width is 80, the size
        // is recomputed even when the text did not change.
        int myWidth = right - left;
        int myHeight = bottom - top;
        if (mTextChanged || mLastButtonWidth != myWidth || mLastButtonHeight != myHeight) {
            // Resizing happens before super.onLayout so that the text is laid out with the new
            // size.
            updateTextSize(myWidth, myHeight);
        }
        super.onLayout(changed, left, top, right, bottom);
    }


    private void updateTextSize(final int myWidth, final int myHeight) {
        ButtonUtils.updateTextSize(this, mSize, mSmallSize);
        // Clearing the flag and storing the size stops the next layout with the same bounds from
        // resizing again.
        mTextChanged = false;
        mLastButtonWidth = myWidth;
        mLastButtonHeight = myHeight;
    }
}
