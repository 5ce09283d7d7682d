/*
 * Groups media events under one time interval, with the title taken as the interval start in
 * HH:mm. Day of year and hour of day are read from the interval start, in that DateTime's own
 * zone, for use by callers. The DateTime constructors begin with an empty event list.
 */
package ch.brironex.tv.data.traxis.model;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class TimeEventGroup extends EventGroup {

    /**
     * Used only for the separator text; group titles use TIME_TITLE_FORMAT.
     */
    private static final String SEPARATOR_FORMAT = "EEEE, dd.MM.YY";
    private static final String TIME_TITLE_FORMAT = "HH:mm";

    public final Interval interval;
    public final int dayOfYear;
    public final int hourOfDay;
    public final String channelId;

    public TimeEventGroup(Interval interval, List<Media> eventsList, String channelId) {
        super(interval.getStart().toString(TIME_TITLE_FORMAT), eventsList);
        this.interval = interval;
        this.dayOfYear = interval.getStart().getDayOfYear();
        this.hourOfDay = interval.getStart().getHourOfDay();
        this.channelId = channelId;
    }

    public TimeEventGroup(DateTime start, DateTime end) {
        this(start, end, null);
    }

    public TimeEventGroup(DateTime start, DateTime end, String channelId) {
        super(start.toString(TIME_TITLE_FORMAT), new ArrayList<Media>());
        // Joda's Interval rejects an end that lies before the start by throwing.
        this.interval = new Interval(start, end);
        this.dayOfYear = start.getDayOfYear();
        this.hourOfDay = interval.getStart().getHourOfDay();
        this.channelId = channelId;
    }

    public String getFormattedSeparator() {
        return interval.getStart().toString(SEPARATOR_FORMAT);
    }

    /**
     * Joda intervals include the start and exclude the end, so a time equal to the end is not
     * contained.
     */
    public boolean contains(DateTime dateTime) {
        return interval.contains(dateTime);
    }
}
