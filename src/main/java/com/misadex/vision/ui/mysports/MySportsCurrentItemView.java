/*
 * Compact card for one MySportsEvent that shows its title, a record icon when recorded, a HH:mm
 * start-end range, the channel logo, a live badge and a progress bar. setEvent fills the views and
 * starts a Handler loop that recomputes progress every five seconds while the view is shown;
 * removeView drops any pending refresh. Progress is the elapsed share of the event window measured
 * with TraxisClock, and the bar is hidden outside that window. Tapping the card opens
 * MySportsDetailActivity for the current event.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;

public class MySportsCurrentItemView extends RelativeLayout {
    private static final long PROGRESS_BAR_REFRESH_INTERVAL_MS = 5 * 1000;

    private TextView mTitle;
    private ImageView mLive;
    private TextView mTime;
    private NetworkImageView mChannelLogo;
    private SeekBar mSeekBar;
    private MySportsEvent mEvent;

    private Handler mRefreshHandler = new Handler();
    /**
     * Reposts itself only while isShown is true, so the loop ends once the view is hidden and
     * restarts only through setEvent.
     */
    private Runnable mRefresher = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (isShown()) {
                mRefreshHandler.postDelayed(this, PROGRESS_BAR_REFRESH_INTERVAL_MS);
            }
        }
    };

    /**
     * Inflates into this layout with attachToRoot true, then calls onFinishInflate directly, so
     * the view fields are bound before setEvent can be called.
     */
    public MySportsCurrentItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_sports_current_item, this, true);

        onFinishInflate();
    }

    public MySportsCurrentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_sports_current_item, this, true);

        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitle = findViewById(R.id.title);
        mLive = findViewById(R.id.live_badge);
        mTime = findViewById(R.id.time);
        mChannelLogo = findViewById(R.id.channel_logo);
        mSeekBar = findViewById(R.id.progress);
    }

    /**
     * Clears all pending refresher posts before removing any child.
     */
    @Override
    public void removeView(View view) {
        mRefreshHandler.removeCallbacksAndMessages(null);
        super.removeView(view);
    }

    /**
     * A null event changes nothing, leaving the previous content and refresh loop in place.
     */
    public void setEvent(final MySportsEvent event) {
        mEvent = event;
        if (mEvent != null) {
            mTitle.setText(event.getTitle());
            mTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mEvent.isRecorded() ? getContext().getResources().getDrawable(R.drawable.ic_ctrl_record) : null, null);

            mTime.setText(event.getStartAt().toString("HH:mm") + "-" + event.getEndsAt().toString("HH:mm"));
            mChannelLogo.setImageUrl(mEvent.getChannel().posterUrl, Traxis.getDefaultImageLoader());

            setProgress();

            // Same percentage as setProgress: with start 20:00, end 22:00 and clock 21:30, p is 90
            // of 120 minutes, which is 75. The badge needs both the live flag and p between 0 and
            // 100.
            final double p = (TraxisClock.getInstance().getMillis() - mEvent.getStartAt().getMillis()) * 100.0 / (mEvent.getEndsAt().getMillis() - mEvent.getStartAt().getMillis());
            if (mLive != null) {
                if (mEvent.isLive() && p >= 0 && p <= 100) {
                    mLive.setVisibility(View.VISIBLE);
                } else {
                    mLive.setVisibility(View.GONE);
                }
            }

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(MySportsDetailActivity.createIntent(getContext(), mEvent));
                }
            });

            // Removing first keeps only one refresher pending when setEvent is called repeatedly.
            mRefreshHandler.removeCallbacksAndMessages(null);
            mRefreshHandler.postDelayed(mRefresher, PROGRESS_BAR_REFRESH_INTERVAL_MS);
        }
    }

    /**
     * Reads mEvent, so it must only run after a non-null setEvent. A value like 33.5 rounds to 34,
     * and any time before the start or after the end hides the bar.
     */
    private void setProgress() {
        final double p = (TraxisClock.getInstance().getMillis() - mEvent.getStartAt().getMillis()) * 100.0 / (mEvent.getEndsAt().getMillis() - mEvent.getStartAt().getMillis());
        if (p >= 0 && p <= 100) {
            mSeekBar.setProgress((int) Math.round(p));
            mSeekBar.setVisibility(View.VISIBLE);
        } else {
            mSeekBar.setVisibility(View.GONE);
        }
    }
}
