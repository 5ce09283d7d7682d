/*
 * Exercises the five-field cron strings that CronUtils builds and reads for time-based recordings.
 * It builds one from a time and a day set, then reads the time and weekdays back. A '*' or absent
 * weekday field must give no days, and day sets must compare without regard to order, with null
 * matching none. Durations must round up to whole minutes, and the rule's UTC time must shift into
 * a given zone.
 */
package ch.brironex.tv.data.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cron rules that time-based recordings are edited with (a rule test: no need for the app's own Application). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CronUtilsTest {

    @Test
    public void cronStringIsReadBack() {
        String cron = CronUtils.cronStringFor(new LocalTime(7, 30), CronUtils.WEEKDAYS);
        // Minute first, then hour, then day of month and month as '*', then the weekday numbers
        // separated by commas.
        assertEquals("30 7 * * 1,2,3,4,5", cron);
        assertEquals(new LocalTime(7, 30), CronUtils.getTimeFromInterval(cron));
        assertTrue(CronUtils.isWeekdays(CronUtils.getWeekdaysFromInterval(cron)));
    }

    @Test
    public void starOrShortWeekdayFieldGivesNoDays() {
        assertArrayEquals(new int[0], CronUtils.getWeekdaysFromInterval("0 20 * * *"));
        // A string of only three fields has no weekday field at all and gives an empty array
        // rather than an error.
        assertArrayEquals(new int[0], CronUtils.getWeekdaysFromInterval("0 20 *"));
    }

    @Test
    public void daySetsCompareWithoutOrder() {
        // {6, 0} still matches the weekend set although listed in reverse order.
        assertTrue(CronUtils.isWeekends(new int[] {6, 0}));
        assertFalse(CronUtils.isAllDays(new int[] {0, 1, 2}));
        assertFalse(CronUtils.isWeekdays(null));
    }

    @Test
    public void durationsRoundUpToWholeMinutesAndRuleTimesShiftToTheZone() {
        DateTime begin = new DateTime(2026, 1, 5, 20, 0, DateTimeZone.UTC);
        // 61 seconds rounds up to two whole minutes, 120 seconds; exactly 120 seconds stays 120.
        assertEquals(120, CronUtils.roundedDurationInSeconds(begin, begin.plusSeconds(61)));
        assertEquals(120, CronUtils.roundedDurationInSeconds(begin, begin.plusSeconds(120)));
        // the rule's time is UTC
        assertEquals(new LocalTime(21, 0), CronUtils.getTimeFromInterval("0 20 * * *", DateTimeZone.forOffsetHours(1)));
    }
}
