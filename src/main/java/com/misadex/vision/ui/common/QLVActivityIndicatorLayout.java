/*
 * Switches a frame layout between its normal content and a busy indicator. The first call to
 * showActivityIndicator creates a QLVActivityIndicator and adds it as the last child. Each later
 * show or hide then makes either the indicator or all other children visible.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class QLVActivityIndicatorLayout extends FrameLayout {

    private QLVActivityIndicator mIndicator;

    public QLVActivityIndicatorLayout(Context context) {
        this(context, null, 0);
    }

    public QLVActivityIndicatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QLVActivityIndicatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hidden children become INVISIBLE rather than GONE, so they keep their space in the layout.
     * If no show call has happened yet, mIndicator is null and every child is set VISIBLE.
     */
    private void showActivityIndicator(boolean showIndicator) {
        final int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            final int requestedVisibilityState;
            if (child == mIndicator) {
                requestedVisibilityState = showIndicator ? View.VISIBLE : View.INVISIBLE;
            } else {
                requestedVisibilityState = showIndicator ? View.INVISIBLE : View.VISIBLE;
            }

            child.setVisibility(requestedVisibilityState);
        }
    }

    public void showActivityIndicator() {
        if (mIndicator == null) {
            mIndicator = new QLVActivityIndicator(getContext());
            addView(mIndicator);
        }

        showActivityIndicator(true);
    }

    public void hideActivityIndicator() {
        showActivityIndicator(false);
    }

}
