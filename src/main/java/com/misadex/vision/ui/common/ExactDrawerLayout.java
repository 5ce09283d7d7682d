/*
 * DrawerLayout that always measures to exactly the size its parent offers, whatever measure modes
 * it is given.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

public class ExactDrawerLayout extends DrawerLayout {

    public ExactDrawerLayout(@NonNull Context context) {
        super(context);
    }

    public ExactDrawerLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
    }

    public ExactDrawerLayout(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the modes change: an AT_MOST 800 width becomes EXACTLY 800, so a wrap_content
        // drawer fills its bounds; an UNSPECIFIED spec keeps whatever size value it carries.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
