/*
 * Converts a parental-control string of semicolon-separated entries such as "Su-Th 06:00-20:00"
 * into weekday and weekend viewing windows, and formats ViewingPeriods back into that form. Both
 * windows start as the full day, and parseTime validates each HH:mm bound. As a result, the output
 * of stringFromPeriods parses back to the same hours and minutes.
 */
package com.misadex.vision.traxis.json;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.traxis.model.ViewingPeriods;

import com.google.common.base.Strings;

import org.joda.time.LocalTime;

public final class ViewingPeriodMapper {
    /**
     * 00:00 and 23:59 bound the default full-day window, and END also stands in for an input of
     * 24:00.
     */
    private static final LocalTime START = new LocalTime(00, 00);
    private static final LocalTime END = new LocalTime(23, 59);

    @NonNull
    public static ViewingPeriods viewingPeriodsForParentalControl(final String parentalControlValue) {
        final ViewingPeriods viewingPeriods = new ViewingPeriods();

        // Default is 00:00-23:59
        viewingPeriods.setWeekdays(START, END);
        viewingPeriods.setWeekends(START, END);

        // Null or empty input keeps both full-day defaults.
        if (Strings.isNullOrEmpty(parentalControlValue)) {
            return viewingPeriods;
        }

        // Malformed entries are skipped silently. A later entry for the same day group replaces an
        // earlier one.
        for (String subUnparsed : parentalControlValue.split(";")) {
            // Splits on the first run of whitespace only. So "Su-Th 06:00 - 20:00" gives "Su-Th"
            // and "06:00 - 20:00", and the next split tolerates the spaced dash.
            final String[] pair = subUnparsed.trim().split("\\s+", 2);
            if (pair.length != 2) {
                continue;
            }

            final String weekInterval = pair[0];
            final String timeInterval = pair[1];

            final String[] parsedTime = timeInterval.split("\\s*-\\s*", 2);
            if (parsedTime.length != 2) {
                continue;
            }

            final LocalTime startTime = parseTime(parsedTime[0]);
            final LocalTime endTime = parseTime(parsedTime[1]);
            if (startTime == null || endTime == null) {
                continue;
            }

            // Day groups match case-insensitively. Any other label, such as "Mo-Fr", is ignored.
            if ("Su-Th".equalsIgnoreCase(weekInterval)) {
                viewingPeriods.setWeekdays(startTime, endTime);
            } else if ("Fr,Sa".equalsIgnoreCase(weekInterval) || "Fr-Sa".equalsIgnoreCase(weekInterval)) {
                viewingPeriods.setWeekends(startTime, endTime);
            }
        }

        return viewingPeriods;
    }

    private static LocalTime parseTime(String spec) {
        // Fields after the minutes are ignored, so "12:30:45" parses as 12:30.
        final String[] parts = spec.split(":");
        if (parts.length < 2) {
            return null;
        }

        final int hour, min;

        try {
            hour = Integer.parseInt(parts[0]);
            min = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }

        // 24:00 is accepted as end of day and mapped to 23:59; every other value must lie between
        // 00:00 and 23:59. "+7" parses as hour 7, while negatives are rejected here.
        if (hour == 24 && min == 00) {
            return END;
        } else if (hour < 0 || hour > 23 || min < 0 || min > 59) {
            return null;
        }

        return new LocalTime(hour, min);
    }

    @NonNull
    public static String stringFromPeriods(final ViewingPeriods viewingPeriods) {
        // Always writes the comma form "Fr,Sa". All four fields are read directly, so each must be
        // non-null.
        return String.format("Su-Th %s-%s; Fr,Sa %s-%s",
                viewingPeriods.weekdaysStart.toString("HH:mm"),
                viewingPeriods.weekdaysEnd.toString("HH:mm"),
                viewingPeriods.weekendsStart.toString("HH:mm"),
                viewingPeriods.weekendsEnd.toString("HH:mm")
        );
    }
}
