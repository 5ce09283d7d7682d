/*
 * Concrete event row. Both constructors inflate the layout into this view and then call
 * onFinishInflate directly, because inflating into an existing view does not trigger this view's
 * callback. The override adds a themed background, makes the row clickable and fixes its height to
 * the event_height dimension.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.misadex.vision.R;
import com.misadex.vision.util.DrawableUtil;

/**
 * View that presents a {@link Media} event
 */
public class EventView extends EventBaseView {

    public EventView(Context context, AttributeSet attrs) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.event_epg_view, this, true);
        onFinishInflate();
    }

    public EventView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.event_epg_view, this, true);
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setBackground(DrawableUtil.getDrawableForTheme(getContext(), R.attr.qlv_eventViewSelector));

        setClickable(true);

        // Before the view is attached there may be no layout params, so new ones are created at
        // full width. Existing params only get their height replaced.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        final int height = getResources().getDimensionPixelSize(R.dimen.event_height);
        if (params == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        setLayoutParams(params);
    }
}
