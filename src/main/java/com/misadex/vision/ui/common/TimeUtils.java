/*
 * Static helpers that turn minute counts and Joda DateTimes into display strings. Relative labels
 * such as today, now or hours left are measured against TraxisClock's time, not the device clock,
 * and come from format and plural resources of the given context; the remaining output uses fixed
 * patterns.
 */
package com.misadex.vision.ui.common;

import android.content.Context;

import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class TimeUtils
{
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("HH:mm");
    private static final String FORMAT = "%02d:%02d";
    private static final String FORMAT_LONG = "%d:%02d";
    private static final String FORMAT_DATE = "dd.MM.yyyy";
    private static final String FORMAT_LONG_WITH_DAY = "EEEE, dd.MM., HH:mm";

    private static final String ZERO = "00:00";

    /**
     * Treats duration as minutes and prints zero-padded hours and minutes, so 125 gives "02:05";
     * zero or negative gives "00:00".
     */
    public static String formatDuration(int duration) {
        if( duration <= 0 ) {
            return ZERO;
        } else {
            int hours = (int) duration / 60;
            int minutes = duration - hours * 60;

            if( hours >= 100 ) {
                return String.format(FORMAT_LONG, hours, minutes);
            } else {
                return String.format(FORMAT, hours, minutes);
            }
        }
    }

    /**
     * Prints the time-of-day of the DateTime, not an elapsed span: any value at 01:30 yields
     * "01:30"; null yields "00:00".
     */
    public static String formatDuration(DateTime duration) {
        if( duration != null ) {
            LocalDateTime durationLdt = duration.toLocalDateTime();

            return durationLdt.toString(FORMATTER);
        } else
            return ZERO;
    }

    /**
     * Like formatDuration but without hour padding: 65 gives "1:05", and zero or negative gives
     * "0:00".
     */
    public static String formatMinutes(int minutes) {
        if( minutes <= 0 ) {
            return "0:00";
        } else {
            int hours = (int) minutes / 60;
            int minute = minutes - hours * 60;

            return String.format(FORMAT_LONG, hours, minute);
        }
    }

    /**
     * Counts as now when the TraxisClock time is within the resource threshold in minutes, before
     * or after; the difference is truncated to whole minutes.
     */
    private static boolean isNow(DateTime time, Context context) {
        return Math.abs(Minutes.minutesBetween(time, TraxisClock.getInstance().getDateTime()).getMinutes()) <= context.getResources().getInteger(R.integer.time_now_threshold);
    }

    /**
     * Chooses a Joda pattern from resources by comparing day starts with TraxisClock's today, so
     * one day before or after uses the yesterday or tomorrow pattern; a time today within the now
     * threshold returns a fixed label instead, and null returns an empty string.
     */
    public static String formatDateTimeNicely(DateTime dateTime, Context context) {
        if( dateTime == null )
            return "";

        DateTime day = dateTime.withTimeAtStartOfDay();
        DateTime today = TraxisClock.getInstance().getDateTime().withTimeAtStartOfDay();

        String s;

        if( day.isEqual(today)) {
            // today
            if( isNow(dateTime, context)) {
                return context.getResources().getString(R.string.date_label_today_now);
            } else {
                s = context.getResources().getString(R.string.date_format_today_with_time);
            }
        } else if( day.isEqual(today.minusDays(1).withTimeAtStartOfDay())) {
            // yesterday
            s = context.getResources().getString(R.string.date_format_yesterday_with_time);
        } else if( day.isEqual(today.plusDays(1).withTimeAtStartOfDay())) {
            // tomorrow
            s = context.getResources().getString(R.string.date_format_tomorrow_with_time);
        } else {
            s = context.getResources().getString(R.string.date_format_day_with_date);
        }

        // The resource text is the Joda pattern itself, so any literal words in it must be quoted
        // in that resource.
        return dateTime.toString(DateTimeFormat.forPattern(s));
    }

    /**
     * dateTime must not be null; outside the now window on its day, and on any other day, the
     * result is plain HH:mm.
     */
    public static String formatTimeNicely(DateTime dateTime, Context context) {
        LocalDate day = dateTime.toLocalDate();
        LocalDate today = TraxisClock.getInstance().getDateTime().toLocalDate();

        if( day.equals(today)) {
            if( isNow(dateTime, context)) {
                return context.getString(R.string.date_label_now);
            } else {
                return dateTime.toString("HH:mm");
            }
        } else {
            return dateTime.toString("HH:mm");
        }
    }

    /**
     * Compares calendar dates only, so 23:59 yesterday still reads as yesterday; other dates use
     * the short date resource pattern.
     */
    public static String formatDateNicely(DateTime dateTime, Context ctx) {
        LocalDate today = TraxisClock.getInstance().getDateTime().toLocalDate();
        LocalDate tomorrow = today.plusDays(1);
        LocalDate yesterday = today.minusDays(1);

        LocalDate day = dateTime.toLocalDate();

        if( day.equals(today)) {
            return ctx.getString(R.string.date_label_today);
        } else if( day.equals(tomorrow)) {
            return ctx.getString(R.string.date_label_tomorrow);
        } else if( day.equals(yesterday)) {
            return ctx.getString(R.string.date_label_yesterday);
        }

        return day.toString(ctx.getString(R.string.date_format_day_with_date_short));
    }

    /**
     * Picks one unit from whole days and hours between start and end; spans outside 0 to 30 days
     * keep the literal "invalid". For example 3 h 30 min gives 3 hours, exactly 24 h still gives
     * 24 hours, 26 h gives 1 day, and 45 min gives 45 minutes.
     */
    public static String formatTimeBetween(DateTime start, DateTime end, Context context) {
        String timeBetween = "invalid";
        int typeId = -1;
        int period = 0;

        int days = Days.daysBetween(start, end).getDays();
        int hours = Hours.hoursBetween(start, end).getHours();

        if( days <= 30 && days >= 0 ) {
            if( hours <= 24 && hours >= 0 ) {
                if( hours > 0 ) {
                    // between 1 and 24 hours
                    period = hours;
                    typeId = R.plurals.time_hours_left;
                } else {
                    // less than an hour
                    period = Minutes.minutesBetween(start, end).getMinutes();
                    typeId = R.plurals.time_minutes_left;
                }
            } else {
                // between 1 and 30 days
                period = days;
                typeId = R.plurals.time_days_left;
            }
        }

        if( typeId != -1 ) {
            // The count both selects the plural form and fills the placeholder in the chosen
            // string.
            timeBetween = context.getResources().getQuantityString(typeId, period, period);
        }

        return timeBetween;
    }

    /**
     * True for 1 to 30 whole days apart, or within the same whole day when at least one full hour
     * separates them; 45 minutes gives false, and null inputs give false.
     */
    public static boolean showTimeBetween(DateTime start, DateTime end) {
        boolean show = false;
        if (start != null && end != null) {
            int days = Days.daysBetween(start, end).getDays();
            show = (days <= 30 && days >= 0);
            if( days == 0 ) {
                int hours = Hours.hoursBetween(start, end).getHours();
                show = hours > 0;
            }
        }
        return show;
    }

    /**
     * Returns null unless start is after TraxisClock's now; otherwise uses the largest fitting
     * unit with truncation, so 59 min gives 59 minutes, 5 h 50 min gives 5 hours and 2 days 20 h
     * gives 2 days.
     */
    public static String timeToStartInWords(DateTime start, Context context) {
        if (!TraxisClock.getInstance().isAfterNow(start)) {
            // start is not in the future
            return null;
        }

        Duration d = new Duration(TraxisClock.getInstance().getDateTime(), start);

        int typeId;
        int period;
        if( d.toStandardHours().isLessThan(Hours.ONE)) {
            // "x minutes"
            period = d.toStandardMinutes().getMinutes();
            typeId = R.plurals.time_minutes_left;
        } else if( d.toStandardDays().isLessThan(Days.ONE)) {
            // "x hours"
            period = d.toStandardHours().getHours();
            typeId = R.plurals.time_hours_left;
        } else {
            // "x days"
            period = d.toStandardDays().getDays();
            typeId = R.plurals.time_days_left;
        }

        return context.getResources().getQuantityString(typeId, period, period);
    }

    /**
     * Uses false for the flag, so expiries seven or more days away yield null.
     */
    public static String expiresInWords(DateTime expires, Context context) {
        return expiresInWords(expires, context, false);
    }

    /**
     * Static helper to get a pretty "expires in ..." from the give date.
     * @param showExpiryIfLessThanAWeek if set true, days are shown even when the expiry is a week or more away
     */
    public static String expiresInWords(DateTime expires, Context context, boolean showExpiryIfLessThanAWeek) {
        if (!TraxisClock.getInstance().isAfterNow(expires)) {
            // expiry is not in the future
            return null;
        }

        // The future check and the counts here both use TraxisClock.
        Days d = Days.daysBetween(TraxisClock.getInstance().getDateTime(), expires);

        // Under one whole day the count switches to hours, so 20 h 40 min gives 20 hours and 30
        // minutes gives 0 hours.
        if( d.isLessThan(Days.ONE) ) {
            // less than 1 day, thus hours
            int hours = Hours.hoursBetween(TraxisClock.getInstance().getDateTime(), expires).getHours();
            return context.getResources().getQuantityString(R.plurals.time_hours_left, hours, hours);
        }
        // Check if we should display "Expires in XY days or not"
        else if( d.isLessThan(Days.SEVEN) || showExpiryIfLessThanAWeek ) {
            // at least one day, thus days
            int days = d.getDays();
            // Reached from one whole day upward: 3 days gives 3 days, while 10 days reaches here
            // only when the flag is true, otherwise the result is null.
            return context.getResources().getQuantityString(R.plurals.time_days_left, days, days);
        } else {
            return null;
        }
    }

    public static String formatDate(DateTime date) {
        return date.toString(FORMAT_DATE);
    }

    /**
     * The weekday name comes out in the JVM default locale, since the pattern is applied without a
     * locale.
     */
    public static String formatLongWithDay(DateTime day) {
        return day.toString(FORMAT_LONG_WITH_DAY);
    }
}
