/*
 * Describes one home screen cell: a display type, a slot that fixes its position, texts and a
 * poster URL, and a source payload of media, quicklinks adapter or recording, with the unused
 * payloads left null. Static factories map the source's type codes to cell types.
 * getTitleForTvEvent composes the subtitle from whichever payload is set.
 */
package com.misadex.vision.ui.home;

import android.content.Context;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.google.common.base.Joiner;
import com.misadex.vision.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class HomeItem {

    // Types 0 to 5 double as adapter view types. PROMOTION is outside that range, so the adapter
    // maps it to TV.
    public static final int TV = 0;
    public static final int MOVIE = 1;
    public static final int PIP = 2;
    public static final int QUICKLINKS = 3;
    public static final int RECORDING = 4;
    public static final int TRAILER = 5;
    public static final int PROMOTION = 30;

    public final int type;
    public final String id;
    public final String posterUrl;
    public final String name;
    public final String heading;
    public final QuicklinksAdapter adapter;
    public final int slot;
    public final Recording recording;
    public final Media media;

    protected HomeItem(int type, String id, String posterUrl, String name, String heading, Media media, int slot) {
        this.type = type;
        this.id = id;
        this.heading = heading;
        this.name = name;
        this.posterUrl = posterUrl;
        this.media = media;
        this.adapter = null;
        this.recording = null;
        this.slot = slot;
    }

    // Quicklink cells have no id, so hashCode falls back to object identity. The heading repeats
    // the name.
    protected HomeItem(String name, QuicklinksAdapter adapter, int slot) {
        this.type = QUICKLINKS;
        this.id = null;
        this.media = null;
        this.posterUrl = null;
        this.name = name;
        this.heading = name;
        this.adapter = adapter;
        this.recording = null;
        this.slot = slot;
    }

    protected HomeItem(int type, String id, String posterUrl, String name, String heading, Recording recording, int slot) {
        this.type = type;
        this.id = id;
        this.heading = heading;
        this.name = name;
        this.posterUrl = posterUrl;
        this.media = null;
        this.adapter = null;
        this.recording = recording;
        this.slot = slot;
    }

    // A media.type of 1 becomes TV. Every other value, including the one createFromEditorial turns
    // into a trailer, becomes MOVIE.
    public static HomeItem createFromMedia(String heading, Media media, int slot) {
        final int type;
        switch (media.type) {
            case 1:
                type = TV;
                break;

            default:
                type = MOVIE;
                break;
        }
        return new HomeItem(type, media.id, media.posterUrl, media.name, heading, media, slot);
    }

    // Takes id, poster and name from the media's channel, which must not be null, while keeping
    // the media itself for labels and titles.
    public static HomeItem createPip(String heading, Media media, int slot) {
        return new HomeItem(PIP, media.channel.id, media.channel.posterUrl, media.channel.name, heading, media, slot);
    }

    public static HomeItem createQuicklinks(String title, QuicklinksAdapter adapter, int slot) {
        return new HomeItem(title, adapter, slot);
    }

    // A value of 31 maps to TRAILER. Unknown values become PROMOTION, whose heading is the item's
    // own name rather than the heading argument.
    public static HomeItem createFromEditorial(Media item, String heading, int slot) {
        switch (item.type) {
            case 2: {
                return new HomeItem(MOVIE, item.id, item.posterUrl, item.name, heading, item, slot);
            }
            case 1: {
                return new HomeItem(TV, item.id, item.posterUrl, item.name, heading, item, slot);
            }
            case 31: {
                return new HomeItem(TRAILER, item.id, item.posterUrl, item.name, heading, item, slot);
            }
            default: {
                return new HomeItem(PROMOTION, item.id, item.posterUrl, item.name, item.name, item, slot);
            }
        }
    }

    // The poster comes from the first event, so the recording needs at least one event. Media
    // stays null.
    public static HomeItem createFromRecording(String heading, Recording recording, int slot) {
        return new HomeItem(RECORDING, recording.id, recording.events.get(0).posterUrl, recording.name, heading,
                recording, slot);
    }

    protected String getTitleForTvEvent(Context context) {
        String title = null;
        String suffix = null;
        String duration = null;

        // Recording title: name, duration and the first event's category. The division is on
        // longs, so minutes are truncated before Math.round: 5,430,000 ms gives 90. With no
        // events, only the name remains.
        if (recording != null) {
            final Media item;
            if (!recording.events.isEmpty()) {
                item = recording.events.get(0);
                duration = context.getString(R.string.event_duration, Math.round(recording.getRealDurationInMillis() / 60000L));
                suffix = item.category;
            }

            title = Joiner.on(", ")
                    .skipNulls()
                    .join(name, duration, suffix);
        } else if (media != null) {
            // Future media: name, start date, start and end times when both are known, then the
            // channel name. Without a channel the last part is duration, which is still null here,
            // so skipNulls drops it.
            if (media.isFuture()) {
                String date = null;
                String startsAtAndDuration = null;

                if (media.startsAt != null) {
                    date = media.startsAt.toString(context.getString(R.string.date_format_numeric));
                    if (media.endsAt != null) {
                        startsAtAndDuration = String.format("%s - %s", media.startsAt.toString("HH:mm"), media.endsAt.toString("HH:mm"));
                    }
                }

                title = Joiner.on(", ")
                        .skipNulls()
                        .join(name, date, startsAtAndDuration, media.channel != null ? media.channel.name : duration);
            } else {
                // Other media: duration only when it is positive, then category. A zero duration
                // with a null category leaves just the name.
                if (media.duration > 0) {
                    duration = context.getString(R.string.event_duration, media.getDurationInMinutes());
                }

                title = Joiner.on(", ")
                        .skipNulls()
                        .join(name, duration, media.category);
            }
        } else {
            title = name;
        }
        return title;
    }

    // Items with an id hash by it, so two items with the same id get the same adapter item id.
    @Override
    public int hashCode() {
        return (id == null) ? super.hashCode() : id.hashCode();
    }
}
