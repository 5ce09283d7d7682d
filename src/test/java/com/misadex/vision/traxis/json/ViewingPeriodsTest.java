/*
 * Checks ViewingPeriods.getNextBreak on periods read by ViewingPeriodMapper. Inside the day's
 * window the break is the window's end, and outside it there is none. A value that cannot be read
 * leaves a window covering the whole day. The at helper places every time in one fixed UTC week,
 * so each day number is a known weekday.
 */
package com.misadex.vision.traxis.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import ch.brironex.tv.data.traxis.model.ViewingPeriods;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rule of a child's viewing periods (Traxis' ViewingPeriods value): when the next break comes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewingPeriodsTest {

    private static final String VALUE = "Su-Th 06:00-20:00; Fr,Sa 08:00-22:00";

    /**
     * Day 1 is Monday the 14th, day 2 Tuesday, day 5 Friday and day 6 Saturday; for example at(5,
     * 21, 0) is Friday 21:00 UTC.
     */
    private static DateTime at(int day, int hour, int minute) {
        // 2026-12-14 is a Monday
        return new DateTime(2026, 12, 13 + day, hour, minute, DateTimeZone.UTC);
    }

    @Test
    public void insideTheWindowTheBreakIsItsEndOutsideThereIsNone() {
        ViewingPeriods periods = ViewingPeriodMapper.viewingPeriodsForParentalControl(VALUE);
        assertEquals(at(1, 20, 0), periods.getNextBreak(at(1, 17, 30)));
        assertNull("before the weekday window", periods.getNextBreak(at(1, 5, 59)));
        assertNull("after the weekday window", periods.getNextBreak(at(1, 20, 1)));
        // Friday keeps the weekend window
        assertEquals(at(5, 22, 0), periods.getNextBreak(at(5, 21, 0)));
        // Friday 07:00 lies before the weekend window's 08:00 start, so there is no break,
        // although 07:00 is inside the weekday window.
        assertNull(periods.getNextBreak(at(5, 7, 0)));
    }

    @Test
    public void unreadableOrMissingValuesLeaveTheWholeDay() {
        // Neither part can be used, since Mo is no known day group and x-y holds no times, so
        // Tuesday keeps 00:00-23:59 and its break is 23:59.
        ViewingPeriods periods = ViewingPeriodMapper.viewingPeriodsForParentalControl("Mo 25:00-26:00; Su-Th x-y");
        assertEquals(at(2, 23, 59), periods.getNextBreak(at(2, 0, 0)));
        assertEquals(at(6, 23, 59), ViewingPeriodMapper.viewingPeriodsForParentalControl(null).getNextBreak(at(6, 12, 0)));
    }
}
