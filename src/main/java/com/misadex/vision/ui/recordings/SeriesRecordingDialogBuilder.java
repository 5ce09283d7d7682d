/*
 * Builds an alert dialog that shows a series poster, the series name and a three-line description
 * of one broadcast taken from a Media. setMedia fills the fields that createContentView reads, so
 * it has to run before the content view is built. create() adds a show listener that resizes the
 * platform's dialog panel to a fixed width and pins it near the top of the screen. On large
 * devices the top margin also includes the framework's action bar and status bar heights.
 */
package com.misadex.vision.ui.recordings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Joiner;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.AlertDialogBuilder;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;

/**
 * The builder passes itself as the type parameter so that chained setters return this type.
 */
public class SeriesRecordingDialogBuilder extends AlertDialogBuilder<SeriesRecordingDialogBuilder> {

    private String mSeriesName;
    private String mPosterUrl;
    /**
     * Holds three lines joined by newlines: episode meta, weekday with date, and time range with
     * channel.
     */
    private String mMeta;

    public SeriesRecordingDialogBuilder(Context context) {
        super(context);
    }

    public SeriesRecordingDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    public SeriesRecordingDialogBuilder setMedia(Media media) {
        // nullToEmpty keeps Guava's Joiner, which rejects null parts, from throwing; an empty
        // episode meta still leaves an empty first line. startsAt, endsAt and channel must be
        // non-null.
        final String episodeDesc = nullToEmpty(media.getEpisodeMeta());
        final String date = nullToEmpty(media.startsAt.toString("EEEE, dd.MM.yy"));
        // Produces text such as "20:15 - 21:00, " followed by the channel name.
        final String time = nullToEmpty(String.format("%s - %s, %s",
                media.startsAt.toString("HH:mm"),
                media.endsAt.toString("HH:mm"),
                media.channel.name));

        this.mSeriesName = media.name;
        this.mPosterUrl = media.posterUrl;
        this.mMeta = Joiner.on("\n").join(episodeDesc, date, time);

        return this;
    }

    @Override
    public View createContentView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View contentView = inflater.inflate(R.layout.dialog_series_recording, null);

        final NetworkImageView posterImage = (NetworkImageView) contentView.findViewById(R.id.poster_image);
        final TextView seriesName = (TextView) contentView.findViewById(R.id.series_name);
        final TextView seriesMeta = (TextView) contentView.findViewById(R.id.series_meta);

        // Without a poster URL, the image view is set to GONE so that it takes no space.
        if (!isNullOrEmpty(mPosterUrl)) {
            posterImage.setImageUrl(mPosterUrl, Traxis.getDefaultImageLoader());
        } else {
            posterImage.setVisibility(View.GONE);
        }

        seriesName.setText(mSeriesName);
        seriesMeta.setText(mMeta);

        return contentView;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        // The base listener's onShow runs first so that its handling is kept; the layout change
        // happens only once the dialog is showing and its views exist.
        dialog.setOnShowListener(new OnShowDialogInterface(dialog) {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                super.onShow(dialogInterface);
                // The framework's "parentPanel" id is looked up by name; getIdentifier returns 0
                // when it does not exist, so the lookup yields null and the null check skips the
                // resize.
                final View parent = dialog.findViewById(dialog.getContext().getResources().
                        getIdentifier("parentPanel", "id", "android"));

                if (parent != null) {
                    int padding = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_padding_top);
                    final int dialogWidth = (int) getContext().getResources().getDimension(R.dimen.dialog_record_width);
                    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dialogWidth,
                            FrameLayout.LayoutParams.WRAP_CONTENT);

                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    if (AuthManager.getDevice().isLarge()) {
                        // On large devices the margin grows by the action bar and status bar
                        // heights so the dialog starts below them.
                        padding += getDimensionFromAndroidResources("action_bar_default_height");
                        padding += getDimensionFromAndroidResources("status_bar_height");
                    }
                    layoutParams.setMargins(0, padding, 0, 0);
                    parent.setLayoutParams(layoutParams);
                }
            }
        });
        return dialog;
    }

    /**
     * Returns the pixel size of a framework dimen looked up by name, or 0 when the name is not
     * found, so a missing resource adds no padding.
     */
    private int getDimensionFromAndroidResources(String resourceName) {
        int height = 0;
        int resourceId = getContext().getResources().getIdentifier(resourceName, "dimen", "android");
        if (resourceId > 0) {
            height = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }
}
