/*
 * Describes a playable stream: its kind (live or VOD, in-home or not), asset, URI and times.
 * Positions come from wall-clock millis, read from TraxisClock for live streams and from startTime
 * otherwise. getTimeDifference reports how far the requested time lies past the start for non-live
 * streams.
 */
package ch.brironex.tv.data.traxis.model;

import android.net.Uri;

import ch.brironex.tv.data.utils.TraxisClock;

import com.google.common.base.MoreObjects;

import org.joda.time.DateTime;

public class Stream {

    public static final int STREAM_LIVE = 0;
    public static final int STREAM_VOD = 1;
    public static final int INHOME_LIVE = 2;
    public static final int INHOME_VOD = 3;

    public final int type;
    public final String id;
    public final String assetName;
    public final Uri uri;
    public final DateTime startTime;
    public final DateTime requestedTime;
    /**
     * The public constructor always passes 0, so end position equals start position for streams
     * built through it.
     */
    public final long duration; // 0 if unknown

    public Stream(int type, String id, String name, Uri uri, DateTime startTime, DateTime requestedTime) {
        this(type, id, name, uri, startTime, requestedTime, 0);
    }

    private Stream(int type, String id, String assetName, Uri uri, DateTime startTime, DateTime requestedTime, long duration) {
        this.type = type;
        this.id = id;
        this.assetName = assetName;
        this.uri = uri;
        this.startTime = startTime;
        this.requestedTime = requestedTime;
        this.duration = duration;
    }

    public long getTimeDifference() {
        if (isLive() || startTime == null || requestedTime == null) {
            return 0;
        } else {
            // Never negative. Example: start 20:00, requested 20:05 gives 300000 ms; a requested
            // time before the start gives 0.
            return Math.max(0, requestedTime.getMillis() - startTime.getMillis());
        }
    }

    public long getStartPosition() {
        if (isLive()) {
            // Live streams start at the current TraxisClock time, so successive calls return
            // growing values.
            return TraxisClock.getInstance().getMillis();
        } else if (startTime != null) {
            return startTime.getMillis();
        } else {
            return 0;
        }
    }

    public long getEndPosition() {
        return getStartPosition() + duration;
    }

    public boolean isInHome() {
        return type == INHOME_LIVE || type == INHOME_VOD;
    }

    public boolean isLive() {
        return type == STREAM_LIVE || type == INHOME_LIVE;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("type", type)
                .add("uri", uri)
                .add("Δt", getTimeDifference())
                .toString();
    }
}
