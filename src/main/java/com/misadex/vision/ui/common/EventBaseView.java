/*
 * Binds a Media item to an event row. onFinishInflate looks up the child views and sets up a
 * disabled progress bar with a maximum of 100. setMedia then shows either only the placeholder
 * text, or the title, icons, meta line, time range and progress. Subclasses must inflate a layout
 * with these ids and run onFinishInflate before setMedia, because every view field is assigned
 * there. The info listener and the time format are set separately and are read during binding.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class EventBaseView extends CheckableRelativeLayout {
    private static final String TAG = "EventView";
    private TextView mTitle;
    private ImageView mCountryRestricted;
    private TextView mMeta;
    private TextView mTime;
    private ImageButton mInfoBtn;
    private TextView mPlaceholder;
    /**
     * Format used for the time line on devices that are not normal. When it is null, "%1s" is
     * used, which prints only the start time because the end-time argument is left unused.
     */
    private String mTimeFormat;
    private NetworkImageView mChannelLogo;
    private SeekBar mSeekBar;

    public EventBaseView(Context context) {
        super(context);
    }

    public void setMedia(final Media media) {
        setMedia(media, false);
    }

    /**
     * 
     * @param media
     * @param showLogo {@code true} to show the channel logo of the Media object if any (the model
     *            needs to have the {@link Media#channel} object populated to display the logo).
     */
    public void setMedia(final Media media, boolean showLogo) {
        // Placeholder media hide every detail view and show only the placeholder text.
        boolean isPlaceholder = media.isPlaceholder();
        mTitle.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        mCountryRestricted.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        mMeta.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        mTime.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        mSeekBar.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        // The info button follows whether a click listener has been set, independent of the
        // placeholder state.
        mInfoBtn.setVisibility(mInfoBtn.hasOnClickListeners() ? View.VISIBLE : View.GONE);
        mPlaceholder.setVisibility(isPlaceholder ? View.VISIBLE : View.GONE);

        // The logo view is optional in the layout. It is shown only when requested and when the
        // channel has a poster.
        if (mChannelLogo != null) {
            if (showLogo && media.channel != null && media.channel.hasPoster()) {
                mChannelLogo.setImageUrl(media.channel.posterUrl,
                    Traxis.getDefaultImageLoader());
                mChannelLogo.setVisibility(View.VISIBLE);
            } else {
                mChannelLogo.setVisibility(View.GONE);
            }
        }

        if (media.isPlaceholder()) {
            mPlaceholder.setText(media.name);
        } else {
            mSeekBar.setProgress(media.getProgress());

            SpannableStringBuilder titleText = new SpannableStringBuilder();

            // prefix the title with the record icon when the media has the recording flag
            if (media.hasFlag(1048576)) {
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_ctrl_record);
                // The icon is sized to the title's line height so it fits the text line. Two
                // spaces are appended and the span covers only the first, leaving the second as a
                // gap before the name.
                drawable.setBounds(0, 0, mTitle.getLineHeight(), mTitle.getLineHeight());
                ImageSpan imageSpan = new ImageSpan(drawable, 4);
                titleText.append("  ");
                titleText.setSpan(imageSpan,0,1,0);
            }

            titleText.append(media.name);

            // The category follows a comma when present, for example "News, Info".
            if(!Strings.isNullOrEmpty(media.category)) {
                titleText.append(", ").append(media.category);
            }

            mTitle.setText(titleText);
            mCountryRestricted.setVisibility(media.isCountryRestricted() ? View.VISIBLE : View.GONE);
            // An empty seriesCollectionId marks the item as standalone rather than part of a
            // series.
            boolean singleMedia = Strings.isNullOrEmpty(media.seriesCollectionId);


            // Standalone non-episode items on normal devices get a two-line title and no meta
            // line. All other items get one title line plus a meta line: short meta for episodes,
            // movie meta for standalone items, and the name for series items.
            if (!media.isEpisode() && AuthManager.getDevice().isNormal() && singleMedia) {
                mTitle.setMaxLines(2);
                mMeta.setVisibility(View.GONE);
            } else {
                mTitle.setMaxLines(1);
                final String metaInfo;
                if (media.isEpisode()) {
                    metaInfo = media.getShortMeta();
                } else if (singleMedia) {
                    metaInfo = media.getMovieMeta();
                } else {
                    metaInfo = media.name;
                }

                mMeta.setText(metaInfo);
                mMeta.setVisibility(View.VISIBLE);
            }


            // Start and end times are shown in 24-hour format, for example 20:15 and 21:00.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm");
            String startTime = media.startsAt.toString(dateTimeFormatter);
            String endTime = media.endsAt.toString(dateTimeFormatter);

            String format = mTimeFormat != null ? mTimeFormat : "%1s";
            String timeString = null;
            // Normal devices use the event_time_display resource with both times. Other devices
            // use the custom format.
            if (AuthManager.getDevice().isNormal()) {
                timeString = getResources().getString(R.string.event_time_display, startTime, endTime);
            } else {
                timeString = String.format(format, startTime, endTime);
            }
            mTime.setText(timeString);

            // The progress bar, made visible earlier for non-placeholder media, stays visible only
            // for media airing now.
            if (media.isNow()) {
                mSeekBar.setProgress(media.getProgress());
                mSeekBar.setVisibility(View.VISIBLE);
            } else {
                mSeekBar.setVisibility(View.GONE);
            }
        }
    }

    protected void setTimeFormat(String format) {
        mTimeFormat = format;
    }

    /**
     * Sets the {@link View.OnClickListener} for the inner info button of the event and sets the
     * {@code tag} object
     * 
     * @param clickListener the {@link View.OnClickListener} to use for the inner info button or
     *            null
     * @param tag
     */
    public void setOnInfoClickListener(final View.OnClickListener clickListener,
        final Object tag) {
        // The tag is set before the listener so the click handler can read it back from the
        // button.
        mInfoBtn.setTag(tag);
        setOnInfoClickListener(clickListener);
    }

    /**
     * Sets the {@link View.OnClickListener} for the inner info button of the event and shows/hides
     * that button if the given {@code clickListener} is not {@code null}
     * 
     * @param clickListener the {@link View.OnClickListener} to use for the inner info button or
     *            null
     */
    public void setOnInfoClickListener(final View.OnClickListener clickListener) {
        mInfoBtn.setOnClickListener(clickListener);
        mInfoBtn.setVisibility(clickListener == null ? View.GONE : View.VISIBLE);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.title);
        mCountryRestricted = (ImageView) findViewById(R.id.icon_outofhome);
        mMeta = (TextView) findViewById(R.id.meta);
        mTime = (TextView) findViewById(R.id.time);
        mInfoBtn = (ImageButton) findViewById(R.id.action_info);
        mPlaceholder = (TextView) findViewById(R.id.placeholder);
        mChannelLogo = (NetworkImageView) findViewById(R.id.channel_logo);
        mSeekBar = (SeekBar) findViewById(R.id.progress);
        // Progress is on a 0 to 100 scale. The bar is disabled so it only displays progress and
        // cannot be dragged.
        mSeekBar.setMax(100);
        mSeekBar.setEnabled(false);
    }
}
