/*
 * Row view for the recordings list that shows either a plain programme or one of four recording
 * types with title, meta text, owner, channel logo, folder icon and progress bar. The constructors
 * inflate the layout into the view and bind the children, and updateMedia or updateRecording then
 * overwrite every field a previous item may have set, so one instance can be reused for different
 * items. updateRecording dispatches on the recording type and afterwards dims the row and swaps
 * meta text for the error label when the recording failed.
 */
package com.misadex.vision.ui.recordings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.CheckableRelativeLayout;
import com.misadex.vision.util.DrawableUtil;

import org.joda.time.Duration;

public class RecordingView extends CheckableRelativeLayout {
    private TextView mTitle;
    private TextView mMeta;
    private TextView mOwnedBy;
    private TextView mErrorLabel;
    private NetworkImageView mChannelLogo;
    private ImageView mFolderIcon;
    private SeekBar mSeekBar;

    public RecordingView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recording_view, this, true);
        // Calling it directly binds the child fields right after inflating, so the update methods
        // can be used as soon as the view is constructed.
        onFinishInflate();
    }

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recording_view, this, true);
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.title);
        mMeta = (TextView) findViewById(R.id.meta);
        mOwnedBy = (TextView) findViewById(R.id.ownedBy);
        mErrorLabel = (TextView) findViewById(R.id.error);
        mChannelLogo = (NetworkImageView) findViewById(R.id.channel_logo);
        mFolderIcon = (ImageView) findViewById(R.id.folder_icon);
        mSeekBar = (SeekBar) findViewById(R.id.progress);

        // I need to set the selector here because when I do it in attributes rendering of it's state isn't correct
        this.setBackground(DrawableUtil.getDrawableForTheme(getContext(), R.attr.qlv_secondaryButtonSelector));

        // make sure that the height of this view is the same when in select mode and normal state to avoid "jumping" in listview
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // Forcing the fixed row height keeps the row the same size in select mode and normal mode;
        // when no layout params exist yet, new match-parent params with that height are created.
        int recordingHeight = this.getResources().getDimensionPixelSize(R.dimen.recording_height);
        if (layoutParams == null)
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, recordingHeight);
        else
            layoutParams.height = recordingHeight;
        this.setLayoutParams(layoutParams);
    }

    /**
     * Updates this view to reflect a Traxis Media object.
     */
    public void updateMedia(Media media) {
        mTitle.setText(RecordingsTextUtils.formatEvent(media));
        setChannelLogoFromChannel(media.channel);
        // A programme that has not ended yet shows start and end times, and an ended one shows
        // date and duration; duration is multiplied by 1000 because the Joda Duration constructor
        // takes milliseconds.
        if (TraxisClock.getInstance().isAfterNow(media.endsAt)) {
            mMeta.setText(RecordingsTextUtils.formatDateWithTime(media.startsAt, media.endsAt));
        } else {
            mMeta.setText(RecordingsTextUtils.formatDateWithDuration(media.startsAt, new Duration(media.duration * 1000)));
        }
        mSeekBar.setProgress(media.getProgress());
        // The progress bar is only visible while the programme is running.
        mSeekBar.setVisibility(media.isNow() ? VISIBLE : GONE);
        // Folder icon, error label, owner text and dimming are all reset because a reused row may
        // still show state from a recording.
        mFolderIcon.setVisibility(GONE);
        mErrorLabel.setText("");
        mErrorLabel.setVisibility(GONE);
        mMeta.setVisibility(VISIBLE);
        mOwnedBy.setText("");
        for (View view : new View[]{mTitle, mMeta, mOwnedBy, mErrorLabel, mChannelLogo, mFolderIcon}) {
            if (view != null) {
                view.setAlpha(1f);
            }
        }
    }

    /**
     * Updates this view to reflect a Traxis Recording object.
     */
    public void updateRecording(Recording recording, boolean bothConflictingEpisodes) {
        // Types 1 to 4 are event, series, time-based and recurring time-based in the order of the
        // calls below; any other type throws IllegalArgumentException before any view is touched.
        switch (recording.type) {
            case 1:
                updateEventRecording(recording, bothConflictingEpisodes);
                break;
            case 2:
                updateSeriesRecording(recording, bothConflictingEpisodes);
                break;
            case 3:
                updateTimeBasedRecording(recording, bothConflictingEpisodes);
                break;
            case 4:
                updateTimeBasedRecurringRecording(recording, bothConflictingEpisodes);
                break;
            default:
                throw new IllegalArgumentException("Recording type " + recording.type + " not supported");
        }

        View[] views = new View[]{mTitle, mMeta, mOwnedBy, mErrorLabel, mChannelLogo, mFolderIcon};
        final boolean failedStatus = recording.isFailed();
        for (View view : views) {
            if (view != null) {
                // A failed recording is drawn at half opacity, and every non-failed one is set
                // back to full opacity so a reused row is not left dimmed.
                view.setAlpha(failedStatus ? 0.5f : 1f);
            }
        }

        // For a failed recording the error label takes the place of the meta text.
        mMeta.setVisibility(failedStatus ? GONE : VISIBLE);
        mErrorLabel.setVisibility(failedStatus ? VISIBLE : GONE);
    }

    /**
     * Recurring and single time-based recordings show the folder icon and never a progress bar;
     * only the title and meta formatting differ between them.
     */
    private void updateTimeBasedRecurringRecording(Recording recording, boolean bothConflictingEpisodes) {
        mFolderIcon.setVisibility(VISIBLE);
        setChannelLogoFromChannel(recording.channel);
        mTitle.setText(RecordingsTextUtils.formatRecurringTimeBasedRecording(recording, getContext()));
        final String metaText = RecordingsTextUtils.formatRecurringTimeBasedRecordingMeta(recording, getContext());
        mMeta.setText(metaText);
        mOwnedBy.setText(RecordingsTextUtils.wrapProfileNameNoDelimiter("", recording, getContext()));
        mSeekBar.setVisibility(GONE);
    }

    private void updateTimeBasedRecording(Recording recording, boolean bothConflictingEpisodes) {
        mFolderIcon.setVisibility(VISIBLE);
        setChannelLogoFromChannel(recording.channel);
        mTitle.setText(RecordingsTextUtils.formatTimeBasedRecording(recording, getContext()));
        final String metaText = RecordingsTextUtils.formatStartAndEndTime(recording.startTime, recording.endTime);
        mMeta.setText(metaText);
        mOwnedBy.setText(RecordingsTextUtils.wrapProfileNameNoDelimiter("", recording, getContext()));
        mSeekBar.setVisibility(GONE);
    }

    /**
     * Series meta text is the episode count, which also depends on the conflicting-episodes flag.
     */
    private void updateSeriesRecording(Recording recording, boolean bothConflictingEpisodes) {
        mFolderIcon.setVisibility(VISIBLE);
        setChannelLogoFromChannel(recording.channel);
        mTitle.setText(RecordingsTextUtils.formatSeriesRecording(recording, getContext()));
        String metaText = RecordingsTextUtils.formatNumberOfEpisodes(recording, bothConflictingEpisodes, getContext());
        mMeta.setText(metaText);
        mOwnedBy.setText(RecordingsTextUtils.wrapProfileNameNoDelimiter("", recording, getContext()));
        mSeekBar.setVisibility(GONE);
    }

    private void updateEventRecording(Recording recording, boolean bothConflictingEpisodes) {
        mTitle.setText(RecordingsTextUtils.formatEventRecording(recording, getContext()));
        // With both conflicting episodes the time window is widened by the start and end guard
        // times; otherwise the date is shown with the real recorded duration.
        final String infoText = bothConflictingEpisodes ?
                RecordingsTextUtils.formatDateWithTime(recording.startTime.minusMillis(recording.guardTimeStartMs), recording.endTime.plusMillis(recording.guardTimeEndMs)) :
                RecordingsTextUtils.formatDateWithDuration(recording.startTime, new Duration(recording.getRealDurationInMillis()));
        mMeta.setText(infoText);
        mOwnedBy.setText(RecordingsTextUtils.wrapProfileNameNoDelimiter("", recording, getContext()));
        setChannelLogoFromChannel(recording.channel);
        mSeekBar.setProgress(recording.getProgress());
        // The progress bar is only shown while the recording is in progress, and event recordings
        // never show the folder icon.
        mSeekBar.setVisibility(recording.isRecording() ? VISIBLE : GONE);
        mFolderIcon.setVisibility(GONE);
    }

    private void setChannelLogoFromChannel(Channel channel) {
        if (channel != null && channel.hasPoster()) {
            mChannelLogo.setImageUrl(channel.posterUrl, Traxis.getDefaultImageLoader());
            mChannelLogo.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the logo's space, so titles stay aligned whether or
            // not a channel has a poster.
            mChannelLogo.setVisibility(INVISIBLE);
        }
    }
}
