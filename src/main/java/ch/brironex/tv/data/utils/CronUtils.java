/*
 * Builds and reads five-field cron-style strings (minute hour day month weekday) that describe a
 * daily time on a set of weekdays. cronStringFor writes such a string, while
 * getWeekdaysFromInterval and getTimeFromInterval parse its weekday and minute/hour fields back.
 * Day and month are never interpreted, and unparsable numbers surface as NumberFormatException.
 * The isX helpers compare weekday arrays with the fixed sets regardless of order, and
 * roundedDurationInSeconds rounds a time span up to whole minutes.
 */
package ch.brironex.tv.data.utils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public final class CronUtils {

    private static final int MINUTE_INDEX = 0;
    private static final int HOUR_INDEX = 1;
    private static final int DAY_INDEX = 2;
    private static final int MONTH_INDEX = 3;
    private static final int WEEKDAY_INDEX = 4;
    private static final int NUM_FIELDS = 5;
    private static final int WEEK_LEN = 7;

    /**
     * In this numbering 1 to 5 form the working week and 0 and 6 the weekend, as in cron.
     */
    public static final int[] ALL_DAYS = {0, 1, 2, 3, 4, 5, 6};
    public static final int[] WEEKDAYS = {1, 2, 3, 4, 5};
    public static final int[] WEEKENDS = {0, 6};

    /**
     * Day and month are always "*". For example, 07:30 with WEEKDAYS gives "30 7 * * 1,2,3,4,5".
     * An empty days array leaves the last field blank, and the parsers below then see only four
     * fields.
     */
    public static String cronStringFor(LocalTime time, int[] days) {
        return String.format("%s %s %s %s %s",
                String.valueOf(time.getMinuteOfHour()),
                String.valueOf(time.getHourOfDay()),
                "*",
                "*",
                Ints.join(",", days)
        );
    }

    /*
    Weekdays from months are not supported
     */
    public static int[] getWeekdaysFromInterval(final String interval) {
        // limit(NUM_FIELDS) keeps everything after the fourth field in the fifth piece, so
        // trailing text stays joined to the weekday list.
        final List<String> split = Splitter.on(CharMatcher.WHITESPACE).limit(NUM_FIELDS)
                .omitEmptyStrings().trimResults().splitToList(interval);
        int[] days;
        // Short input or a "*" weekday field yields an empty array, not ALL_DAYS.
        if (split.size() == NUM_FIELDS && !"*".equals(split.get(WEEKDAY_INDEX))) {
            // "30 7 * * 1,3,5" gives [1, 3, 5]. An eighth entry stays glued to the seventh and
            // makes parseInt throw, as a range like "1-5" does.
            final List<String> res = Splitter.on(',').limit(WEEK_LEN).omitEmptyStrings().trimResults().splitToList(split.get(WEEKDAY_INDEX));
            days = new int[res.size()];
            for (int i = 0, res_size = res.size(); i < res_size; i++) {
                String day = res.get(i);
                days[i] = Integer.parseInt(day);
            }
        } else {
            days = new int[0];
        }
        return days;
    }

    public static LocalTime getTimeFromInterval(String interval) {
        final List<String> split = Splitter.on(CharMatcher.WHITESPACE).limit(NUM_FIELDS)
                .omitEmptyStrings().trimResults().splitToList(interval);
        // "30 7 * * 1" gives 07:30. An out-of-range hour or minute makes the LocalTime constructor
        // throw.
        if (split.size() == NUM_FIELDS && !"*".equals(split.get(MINUTE_INDEX)) && !"*".equals(split.get(HOUR_INDEX))) {
            int minutes = Integer.parseInt(split.get(MINUTE_INDEX));
            int hours = Integer.parseInt(split.get(HOUR_INDEX));
            return new LocalTime(hours, minutes);
        } else {
            // For wildcard or short input this returns the current UTC time of day, so the result
            // differs between calls.
            return DateTime.now(DateTimeZone.UTC).toLocalTime();
        }
    }

    public static LocalTime getTimeFromInterval(String interval, DateTimeZone zone) {
        // The parsed time is read as today's UTC time and shifted into zone, so 07:30 becomes
        // 08:30 in a UTC+1 zone; today's date decides the daylight-saving offset.
        return getTimeFromInterval(interval).toDateTimeToday(DateTimeZone.UTC).withZone(zone).toLocalTime();
    }

    public static boolean isWeekdays(int[] daysOfWeek) {
        return isSameArray(daysOfWeek, WEEKDAYS);
    }

    public static boolean isWeekends(int[] days) {
        return isSameArray(days, WEEKENDS);
    }

    public static boolean isAllDays(int[] days) {
        return isSameArray(days, ALL_DAYS);
    }

    /**
     * Sorting copies leaves the callers' arrays untouched. {5,1,3,2,4} matches WEEKDAYS, but
     * {1,1,2,3,4} does not, and null on either side gives false.
     */
    private static boolean isSameArray(int[] days, int[] weekdays) {
        boolean isEqual = days != null && weekdays != null && days.length == weekdays.length;
        if (isEqual) {
            final int[] copy = Arrays.copyOf(days, days.length);
            final int[] copyWeekdays = Arrays.copyOf(weekdays, weekdays.length);
            Arrays.sort(copy);
            Arrays.sort(copyWeekdays);
            for (int i = 0; i < copy.length && isEqual; i++) {
                isEqual = isEqual && (copy[i] == copyWeekdays[i]);
            }
        }
        return isEqual;
    }

    public static int roundedDurationInSeconds(DateTime begin, DateTime end) {
        int duration = (int) ((end.getMillis() - begin.getMillis()) / 1000);
        int delta = duration % 60;
        // 61 s has delta 1 and becomes 120, while 120 s stays the same. Integer division has
        // already dropped stray milliseconds, and negative spans are not rounded.
        duration += delta > 0 ? 60 - delta : 0; // in seconds
        return duration;
    }

}
