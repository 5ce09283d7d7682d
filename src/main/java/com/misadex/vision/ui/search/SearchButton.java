/*
 * Wraps an inflated child button so that enabling it also changes its look. setEnabled stores the
 * flag and applies it to the inner view, drawn at half opacity when disabled. Click listeners are
 * attached to the inner view, so clicks come from it rather than from this frame.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.misadex.vision.R;

public class SearchButton extends FrameLayout {
    private final View mButton;
    /**
     * Starts false. The inner view keeps its own state until setEnabled is first called.
     */
    private boolean mEnabled;

    public SearchButton(Context context) {
        this(context, null);
    }

    public SearchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.search_button, this);

        mButton = findViewById(R.id.button);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        refreshView();
    }

    private void refreshView() {
        mButton.setAlpha(mEnabled ? 1.f : .5f);
        mButton.setEnabled(mEnabled);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        mButton.setOnClickListener(l);
    }
}
