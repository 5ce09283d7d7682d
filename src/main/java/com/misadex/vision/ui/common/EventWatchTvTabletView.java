/*
 * Builds a clickable event row of fixed channel height from the shared event layout when the view
 * is created in code. The constructor inflates the children into this view and then runs
 * onFinishInflate, which applies the time format, themed background, click state and height.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.misadex.vision.R;
import com.misadex.vision.util.DrawableUtil;

public class EventWatchTvTabletView extends EventBaseView {

    public EventWatchTvTabletView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.event_view, this, true);
        // Called here because the view is built in code, and the styling below sits in
        // onFinishInflate.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        super.setTimeFormat(getResources().getString(R.string.event_time_display));
        setBackground(DrawableUtil.getDrawableForTheme(getContext(), R.attr.qlv_eventViewWithoutArrowSelector));
        setClickable(true);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        int height = getResources().getDimensionPixelSize(R.dimen.event_channel_height);

        // With no params yet, the row takes full width; existing params are treated as
        // RelativeLayout params and only their height changes.
        if (params == null) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        setLayoutParams(params);
    }
}
