package ch.brironex.tv.data.traxis.model;

import ch.brironex.tv.data.utils.CronUtils;
import ch.brironex.tv.data.utils.TraxisClock;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Recording {

    // recording state
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_EVENT_GONE = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_SCHEDULED = 4;
    public static final int STATE_NOT_YET_RECORDING = 5;
    public static final int STATE_PARTIALLY_RECORDING = 6;
    public static final int STATE_FAILED = 7;
    public static final int STATE_PARTIAL = 8;
    public static final int STATE_DELETED = 9;

    // recording view/watch state
    public static final int VIEW_STATE_UNVIEWED = 0;
    public static final int VIEW_STATE_VIEWED = 1;
    public static final int VIEW_STATE_PARTIAL = 2;

    // recording types
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_SERIES = 2;
    public static final int TYPE_TIME_BASED = 3;
    public static final int TYPE_RECURRING = 4;

    public static final int TIME_BASED_RECORDING_TYPE_NONE = 0;
    public static final int TIME_BASED_RECORDING_TYPE_WHOLE = 1;
    public static final int TIME_BASED_RECORDING_TYPE_EVENT = 2;

    public final String id;

    // metadata
    public String titleId;
    public String eventId;
    public String contentId;
    public String profileId;
    public String profileName;
    public String name;
    public String seriesName;
    public int seasonNumber;
    public int episodeNumber;
    public String episodeName;
    public String interval;
    /**
     * Each entry is one weekday number handed to CronUtils; the array's length alone decides
     * repeatsDaily versus repeatsWeekly.
     */
    public int[] weekdays = new int[0]; // The number of the weekday
    public final List<Recording> childRecordings = new ArrayList<Recording>();
    public final List<Media> events = new ArrayList<Media>();
    public DateTime startTime;
    public DateTime actualStartTime;
    public DateTime endTime;
    public DateTime actualEndTime;
    /**
     * Counted in seconds, unlike the guard times in milliseconds; getRealDurationInMillis converts
     * it.
     */
    public int duration;
    public int guardTimeStartMs;
    public int guardTimeEndMs;
    public int bookmark;
    public Channel channel;
    public DateTime availabilityStart;
    public DateTime availabilityEnd;
    public int state;
    public int viewState;
    public boolean isPrivate = false;
    public DateTime startDate;
    public DateTime endDate;
    public DateTime availableUntil;
    public int type;
    public boolean isChildRecording;

    public int numberOfChildRecordings;
    public boolean hasCompletedChildRecordings = false;

    public Recording(String id) {
        this.id = id;
    }

    public Recording(String id, int type) {
        this(id);
        this.type = type;
    }

    /**
     * True for any of STATE_SCHEDULED, STATE_NOT_YET_RECORDING, STATE_RECORDING or
     * STATE_PARTIALLY_RECORDING.
     */
    public boolean isPlanned() {
        return isScheduled() || isRecording();
    }

    public boolean isScheduled() {
        return state == STATE_SCHEDULED || state == STATE_NOT_YET_RECORDING;
    }

    public boolean isRecording() {
        return state == STATE_RECORDING
                || state == STATE_PARTIALLY_RECORDING;
    }

    public boolean isFailed() {
        return state == STATE_FAILED;
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETE;
    }

    /**
     * Actual times win over planned ones when set. Outside the window, or with either bound null,
     * the result is 0. Inside, the elapsed share is rounded up: start 10:00, end 11:00, clock
     * 10:15 gives 15/60*100 = 25; one second after start gives about 0.03, which ceil turns into
     * 1. At exactly the end the clock is not after it, so the result is 100.
     */
    public int getProgress() {
        DateTime start = actualStartTime != null ? actualStartTime : startTime;
        DateTime end = actualEndTime != null ? actualEndTime : endTime;
        if (start == null
                || end == null
                || TraxisClock.getInstance().isAfterNow(start)
                || TraxisClock.getInstance().isBeforeNow(end)) {
            return 0;
        }
        return (int) Math.ceil((float) (TraxisClock.getInstance().getMillis() - start.getMillis()) / (end.getMillis() - start.getMillis()) * 100f);
    }

    /**
     * With no availabilityEnd the recording counts as available for any duration; otherwise now
     * plus the duration must fall strictly before the end.
     */
    public boolean isAvailableFor(Duration duration) {
        return availabilityEnd != null ? DateTime.now().plus(duration).isBefore(availabilityEnd) : true;
    }

    public boolean hasEPG() {
        // A null or empty eventId, or one beginning with the fixed crid prefix, counts as having
        // no EPG entry.
        return !Strings.isNullOrEmpty(eventId) && !eventId.startsWith("crid:~~2F~~2Fseachange.com~~2FNoEPG");
    }

    /**
     * @return true if all events may be viewed on the cpe and the recording is still available
     */
    public boolean isNetworkRecordingViewableOnCpe() {
        // Any single event that is not viewable on the CPE makes the whole recording unviewable.
        // With no events, only the availableUntil check decides.
        for (int i = 0; i < events.size(); i++) {
            if (!events.get(i).isNetworkRecordingViewableOnCpe) {
                return false;
            }
        }
        return availableUntil != null && DateTime.now().isBefore(availableUntil);
    }

    /**
     * @return true if the recording belongs to the given profileId
     */
    public boolean belongsTo(String profileId) {
        return profileId != null && profileId.equals(this.profileId);
    }

    /**
     * Identity rests on id alone; a recording whose id is null is equal to nothing, itself
     * included.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Recording && id != null) {
            return id.equals(((Recording) o).id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null id is hashed through nullToEmpty, so this never throws.
        return Strings.nullToEmpty(id).hashCode();
    }

    /**
     * Return whether this recording is repeating on weekdays
     */
    public boolean repeatsOnWeekdays() {
        return CronUtils.isWeekdays(weekdays);
    }

    /**
     * Return whether this recording is repeating on weekends
     */
    public boolean repeatsOnWeekends() {
        return CronUtils.isWeekends(weekdays);
    }

    /**
     * Return whether this recording is repeating on all days
     */
    public boolean repeatsOnAllDays() {
        return CronUtils.isAllDays(weekdays);
    }

    /**
     * Any array with more than one entry counts as daily, so two selected days already return
     * true.
     */
    public boolean repeatsDaily() {
        return weekdays.length > 1;
    }

    public boolean repeatsWeekly() {
        return weekdays.length == 1;
    }

    public long getRealDurationInMillis() {
        // The 1000L factor makes the sum long arithmetic. Example: duration 3600 with 60000 ms of
        // guard time on each side gives 3600000 + 120000 = 3720000 ms.
        return duration * 1000L + guardTimeStartMs + guardTimeEndMs;
    }

    // Recording Container
    public static class Group {
        public final Recording event;
        public final Recording series;

        public Group() {
            this(null, null);
        }

        public Group(Recording event, Recording series) {
            this.event = event;
            this.series = series;
        }

        /**
         * Prefers the event's contentId; when the event is missing or has none, the series'
         * contentId is returned even if it is null.
         */
        public String getContentId() {
            if (event != null && event.contentId != null) {
                return event.contentId;
            } else if (series != null) {
                return series.contentId;
            }
            return null;
        }

        /**
         * Unlike getContentId, a member is returned only if its contentId is set; when neither has
         * one, the result is null.
         */
        public Recording getRecording() {
            if (event != null && event.contentId != null) {
                return event;
            } else if (series != null && series.contentId != null) {
                return series;
            }
            return null;
        }

        /**
         * Event first, then series; the list is empty when both are null.
         */
        public Collection<Recording> getRecordings() {
            List<Recording> list = new ArrayList<Recording>(2);
            if (event != null) {
                list.add(event);
            }
            if (series != null) {
                list.add(series);
            }
            return list;
        }

        public boolean isCompleted() {
            return event != null && event.state == Recording.STATE_COMPLETE ||
                    series != null && series.state == Recording.STATE_COMPLETE;
        }

        /**
         * Only STATE_RECORDING and STATE_SCHEDULED count here; STATE_NOT_YET_RECORDING and
         * STATE_PARTIALLY_RECORDING do not, unlike Recording.isScheduled.
         */
        public boolean isScheduled() {
            return event != null &&
                    (event.state == Recording.STATE_RECORDING || event.state == Recording.STATE_SCHEDULED)
                    ||
                    series != null &&
                            (series.state == Recording.STATE_RECORDING || series.state == Recording.STATE_SCHEDULED);
        }

        public boolean hasEventRecording() {
            return event != null;
        }

        public boolean hasSeriesRecording() {
            return series != null;
        }
    }
}
