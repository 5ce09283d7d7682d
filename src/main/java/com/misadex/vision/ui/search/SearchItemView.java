/*
 * Serves as a single search result row. The constructor inflates the layout into the view itself
 * and calls onFinishInflate by hand to bind the child views. setMedia then fills the title,
 * content type, date or duration line, channel logo and live progress from a Media. Because
 * SearchFragment's adapter reuses rows, setMedia sets every child's state again on each call.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.CheckableRelativeLayout;
import com.misadex.vision.util.DrawableUtil;

public class SearchItemView extends CheckableRelativeLayout {
    private TextView mTitle;
    private TextView mMeta;
    private TextView mContentType;
    private NetworkImageView mChannelLogo;
    private SeekBar mSeekBar;

    public SearchItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_item_view, this, true);
        // Inflating children into this view in code does not trigger its own onFinishInflate, so
        // it is called here; without it every field stays null.
        onFinishInflate();
    }

    public void setMedia(Media media) {
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
        SpannableStringBuilder metaTextBuilder = new SpannableStringBuilder();

        // Type 2 media without entitlement show only the name. Otherwise an episode number is put
        // first, so an episode 3 named Pilot becomes "3 Pilot".
        if (media.type == 2 && !media.isEntitled()) {
            titleBuilder.append(String.format("%s", media.name));
        } else if (media.getEpisodeNumber() != null) {
            titleBuilder.append(String.format("%s %s", media.getEpisodeNumber(), media.name));
        } else {
            titleBuilder.append(media.name);
        }

        mTitle.setText(titleBuilder);

        // For type 1 the label checks run in order: the flag first, then running now, then a
        // future start, and otherwise replay.
        if (media.type == 1) {
            if (media.hasFlag(1048576)) {
                mContentType.setText(R.string.search_content_recording);
            } else if (media.isNow()) {
                mContentType.setText(R.string.search_content_tv);
            } else if (TraxisClock.getInstance().isAfterNow(media.startsAt)) {
                mContentType.setText(R.string.search_content_future);
            } else {
                mContentType.setText(R.string.search_content_replay);
            }
        } else if (media.type == 2) {
            mContentType.setText(R.string.search_content_vod);
        } else if (media.type == 31) {
            mContentType.setText(R.string.search_content_trailer);
        } else {
            mContentType.setText(null);
        }

        // When both times exist the line shows the start as day.month.two-digit year, hour:minute.
        // Otherwise it shows the duration in minutes followed by year and category.
        if (media.startsAt != null && media.endsAt != null) {
            metaTextBuilder.append(String.format("%s", media.startsAt.toString("dd.MM.yy, HH:mm")));
        } else {
            metaTextBuilder.append(String.format("%s, %s",
                    getResources().getString(R.string.event_duration,
                            media.getDurationInMinutes()), media.getYearAndCategory()));
        }

        mMeta.setText(metaTextBuilder);

        // The logo is hidden when there is no poster, so a reused row does not keep the previous
        // logo.
        if (media.channel != null && media.channel.hasPoster()) {
            mChannelLogo.setImageUrl(media.channel.posterUrl, Traxis.getDefaultImageLoader());
            mChannelLogo.setVisibility(View.VISIBLE);
        } else {
            mChannelLogo.setVisibility(View.GONE);
        }

        // Progress is shown only for media running now, on the 0 to 100 scale set in
        // onFinishInflate.
        if (media.isNow()) {
            mSeekBar.setProgress(media.getProgress());
            mSeekBar.setVisibility(View.VISIBLE);
        } else {
            mSeekBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Normal devices get the selector with an arrow; other devices get the one without.
        final int selector = AuthManager.getDevice().isNormal() ? R.attr.qlv_eventViewSelector :
                R.attr.qlv_eventViewWithoutArrowSelector;
        findViewById(R.id.bg).setBackground(DrawableUtil.getDrawableForTheme(getContext(),
                selector));
        mTitle = (TextView) findViewById(R.id.title);
        mMeta = (TextView) findViewById(R.id.meta);
        mContentType = (TextView) findViewById(R.id.content_type);
        mChannelLogo = (NetworkImageView) findViewById(R.id.channel_logo);
        mSeekBar = (SeekBar) findViewById(R.id.progress);
        mSeekBar.setMax(100);
        // A disabled seek bar and blocked descendant focus make the whole row the only clickable
        // target in the ListView.
        mSeekBar.setEnabled(false);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
}
