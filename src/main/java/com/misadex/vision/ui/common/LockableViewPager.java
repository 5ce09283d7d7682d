/*
 * ViewPager whose swiping can be switched off and whose touches can also be reported to an extra
 * listener.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
    private boolean mIsLocked;
    private View.OnTouchListener mTouchListener;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsLocked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, the pager neither intercepts nor handles touches, so its pages still
        // receive them but no swipe starts.
        return !mIsLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mIsLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mTouchListener == null) {
            return super.dispatchTouchEvent(event);
        } else {
            // The listener sees each event first and its result is ignored; normal dispatch then
            // runs, and the event is reported as consumed either way.
            mTouchListener.onTouch(LockableViewPager.this, event);
            super.dispatchTouchEvent(event);
            return true;
        }
    }

    public void setLocked(boolean isLocked) {
        mIsLocked = isLocked;
    }

    public void setOnCustomTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }
}
