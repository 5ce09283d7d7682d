/*
 * GridView that grows to show all of its rows instead of scrolling when its height is
 * wrap_content.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandedGridView extends GridView {

    public ExpandedGridView(Context context) {
        super(context);
    }

    public ExpandedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // HACK: don't stretch if height is set to "wrap_content"
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // An AT_MOST limit that no row total reaches lets GridView add up every row's height;
            // shifting by two keeps the value inside the size bits of a MeasureSpec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
