/*
 * Holds daily viewing windows, one pair for weekdays and one for weekends, and reports when the
 * current window ends. Fields stay null until reset or a setter fills them, so one of those must
 * run before getNextBreak.
 */
package ch.brironex.tv.data.traxis.model;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class ViewingPeriods {

    public LocalTime weekdaysStart;
    public LocalTime weekdaysEnd;
    public LocalTime weekendsStart;
    public LocalTime weekendsEnd;

    public void setWeekdays(LocalTime start, LocalTime end) {
        weekdaysStart = start;
        weekdaysEnd = end;
    }

    public void reset() {
        // Defaults: 16:00 to 18:00 on weekdays, 14:00 to 18:00 on weekend days.
        weekdaysStart = new LocalTime(16, 0);
        weekdaysEnd = new LocalTime(18, 0);
        weekendsStart = new LocalTime(14, 0);
        weekendsEnd = new LocalTime(18, 0);
    }

    public void setWeekends(LocalTime start, LocalTime end) {
        weekendsStart = start;
        weekendsEnd = end;
    }

    private static boolean isWeekend(int dayOfWeek) {
        // In Joda's numbering, 5 and 6 are Friday and Saturday; Sunday is 7.
        return dayOfWeek == 5 || dayOfWeek == 6;
    }

    /**
     * Returns the end of the window when now falls within it, both bounds included, and null
     * otherwise. With the defaults on a weekday, 17:00 gives 18:00 on the same date and 19:00
     * gives null. The result takes its date and zone from now.
     */
    public DateTime getNextBreak(DateTime now) {
        LocalTime localTime = new LocalTime(now);
        boolean isWeekend = isWeekend(now.getDayOfWeek());
        LocalTime start = isWeekend ? weekendsStart : weekdaysStart;
        if (localTime.isBefore(start)) {
            return null; // not now
        }
        LocalTime end = isWeekend ? weekendsEnd : weekdaysEnd;
        if (localTime.isAfter(end)) {
            return null; // not now
        }
        return end.toDateTime(now);
    }

    public DateTime getNextBreak() {
        return getNextBreak(DateTime.now());
    }
}
