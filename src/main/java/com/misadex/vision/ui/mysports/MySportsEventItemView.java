/*
 * Shows one event as a card with title, recorded icon, time range, channel logo, poster, progress
 * bar and live badge, and opens a detail screen on tap. Each constructor stores the type and
 * optional width, then inflate picks a layout from the type and device size. onFinishInflate looks
 * up the child views, and setEvent fills them from an event.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.QLVDynamicHeightImageView;
import com.misadex.vision.ui.common.QLVNetworkImageView;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.epg.MediaDetailActivity;

import it.sephiroth.android.library.widget.AbsHListView;

public class MySportsEventItemView extends RelativeLayout {

    /**
     * Item types select the layout in inflate; TYPE_PLAYLIST_EVENT also lets setEvent apply a
     * fixed width.
     */
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_RECOMMENDATION = 1;
    public static final int TYPE_GRID_EVENT = 2;
    public static final int TYPE_PLAYLIST_EVENT = 3;

    private int mItemType;
    private int mItemWidth;


    private NetworkImageView mChannelLogo;
    private QLVDynamicHeightImageView mPoster;
    private TextView mTitle;
    private ImageView mLive;
    private TextView mTime;
    private MySportsEvent mEvent;
    private SeekBar mSeekBar;

    public MySportsEventItemView(Context context) {
        this(context, TYPE_EVENT);
    }

    public MySportsEventItemView(Context context, int type) {
        this(context, type, 0);
    }

    public MySportsEventItemView(Context context, AttributeSet attrs) {
        this(context, attrs, TYPE_EVENT);
    }

    public MySportsEventItemView(Context context, AttributeSet attrs, int type) {
        super(context, attrs);
        mItemType = type;
        inflate(context);
    }

    public MySportsEventItemView(Context context, int type, int itemWidth) {
        super(context);
        mItemType = type;
        mItemWidth = itemWidth;
        inflate(context);
    }

    /**
     * Recommendations get their own layout. Grid and playlist items use the grid layout only on
     * devices that are not normal size, and all else uses the default event layout.
     */
    private void inflate(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.my_sports_event_item;

        switch (mItemType) {
            case TYPE_RECOMMENDATION:
                layoutId = R.layout.my_sports_event_recommendation_item;
                break;
            case TYPE_GRID_EVENT:
            case TYPE_PLAYLIST_EVENT:
                if(!AuthManager.getDevice().isNormal()) {
                    layoutId = R.layout.my_sports_event_grid_item;
                }
                break;
            case TYPE_EVENT:
            default:
                break;
        }

        inflater.inflate(layoutId, this, true);
        // Called here so the child view fields are filled as soon as the layout is inflated from
        // code.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPoster = (QLVDynamicHeightImageView) findViewById(R.id.image);
        mTitle = (TextView) findViewById(R.id.title);
        mLive = (ImageView) findViewById(R.id.live_badge);
        mTime = (TextView) findViewById(R.id.time);
        mChannelLogo = (NetworkImageView) findViewById(R.id.channel_logo);
        mSeekBar = (SeekBar) findViewById(R.id.progress);
    }

    public void setEvent(MySportsEvent event) {
        mEvent = event;

        // AbsHListView layout params fit the card to a horizontal list at the given width.
        if(mItemType == TYPE_PLAYLIST_EVENT  &&  mItemWidth != 0)
            setLayoutParams(new AbsHListView.LayoutParams(mItemWidth, AbsHListView.LayoutParams.WRAP_CONTENT));

        if (mEvent != null) {
            mTitle.setText(mEvent.getTitle());

            Drawable recordedDrawable = mEvent.isRecorded() ?
                    getContext().getResources().getDrawable(R.drawable.ic_ctrl_record) : null;
            mTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, recordedDrawable, null);
            // Shows day.month. hour:minute of the start, a dash, then hour:minute of the end.
            mTime.setText(mEvent.getStartAt().toString("dd.MM. HH:mm") + "-" + mEvent.getEndsAt().toString("HH:mm"));
            // The event's channel must not be null here.
            mChannelLogo.setImageUrl(mEvent.getChannel().posterUrl, Traxis.getDefaultImageLoader());

            // Progress is elapsed over total time in percent. E.g. 30 minutes into a 90-minute
            // event gives 33.3, rounded to 33. Before start, after end, or with zero duration (NaN
            // or infinity) the range check fails and the bar is hidden.
            double ellapsed = Double.valueOf(TraxisClock.getInstance().getMillis() - mEvent.getStartAt().getMillis());
            double total = Double.valueOf(mEvent.getEndsAt().getMillis() - mEvent.getStartAt().getMillis());
            double percentage = (ellapsed * 100.0) / total;
            if (percentage >= 0 && percentage <= 100) {
                mSeekBar.setProgress((int) Math.round(percentage));
                mSeekBar.setVisibility(View.VISIBLE);
            } else {
                mSeekBar.setVisibility(View.GONE);
            }

            if (mLive != null) {
                // The badge needs both the live flag and a time inside the event; some layouts
                // have no badge view.
                if (mEvent.isLive() && percentage >= 0 && percentage <= 100) {
                    mLive.setVisibility(View.VISIBLE);
                } else {
                    mLive.setVisibility(View.GONE);
                }
            }

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Match events open the sports detail screen; others open the generic media
                    // detail by id.
                    if(mEvent.isMatchEvent()) {
                        getContext().startActivity(MySportsDetailActivity.createIntent(getContext(), mEvent));
                    } else {
                        getContext().startActivity(MediaDetailActivity.createIntent(mEvent.getId()));
                    }
                }
            });

            // Shows the theme's secondary colour behind the poster until the image loads, then
            // makes the background transparent.
            mPoster.setOnLoadListener(new QLVNetworkImageView.OnLoadListener() {
                @Override
                public void onLoad(QLVNetworkImageView target) {
                    target.setBackgroundColor(Color.argb(0, 0, 0, 0));
                }

                @Override
                public void onNotLoadedYet(QLVNetworkImageView target) {
                    target.setBackgroundColor(ThemeService.getInstance().getTheme().secondaryColor);
                }
            });
            mPoster.setDefaultImageResId(R.drawable.fallback_image_tv_sports);
            mPoster.setErrorImageResId(R.drawable.fallback_image_tv_sports);
            // A null poster URL becomes an empty string; the sports fallback image serves as both
            // default and error image.
            mPoster.setImageUrl(Strings.nullToEmpty(mEvent.getPosterUrl()), Traxis.getDefaultImageLoader());
        }
    }

}
