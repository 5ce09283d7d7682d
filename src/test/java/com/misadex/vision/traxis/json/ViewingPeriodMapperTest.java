package com.misadex.vision.traxis.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.brironex.tv.data.traxis.model.ViewingPeriods;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.Test;

/**
 * The child's viewing periods as the profile stores them ("Su-Th 06:00-20:00; Fr,Sa 07:30-22:00"):
 * read for parental control, written back, and the break they give.
 */
public class ViewingPeriodMapperTest {

    private static String periods(ViewingPeriods p) {
        return ViewingPeriodMapper.stringFromPeriods(p);
    }

    @Test
    public void readsWeekdaysAndWeekendsAndWritesThemBack() {
        ViewingPeriods p = ViewingPeriodMapper.viewingPeriodsForParentalControl("Su-Th 06:00-20:00; Fr,Sa 07:30-22:00");
        assertEquals(new LocalTime(6, 0), p.weekdaysStart);
        assertEquals(new LocalTime(22, 0), p.weekendsEnd);
        assertEquals("Su-Th 06:00-20:00; Fr,Sa 07:30-22:00", periods(p));

        // other spellings the reader accepts: "Fr-Sa", any letter case, spaces around the dash, 24:00 as end of day
        assertEquals("Su-Th 08:00-23:59; Fr,Sa 09:15-23:59",
                periods(ViewingPeriodMapper.viewingPeriodsForParentalControl("su-th 08:00 - 24:00;FR-SA 09:15-24:00")));
    }

    @Test
    public void missingOrUnreadablePartsKeepTheWholeDay() {
        assertEquals("Su-Th 00:00-23:59; Fr,Sa 00:00-23:59", periods(ViewingPeriodMapper.viewingPeriodsForParentalControl(null)));
        assertEquals("Su-Th 00:00-23:59; Fr,Sa 00:00-23:59", periods(ViewingPeriodMapper.viewingPeriodsForParentalControl("")));
        // an unknown day group, an hour out of range, no interval, no dash: each part alone is dropped
        assertEquals("Su-Th 00:00-23:59; Fr,Sa 10:00-12:00", periods(ViewingPeriodMapper.viewingPeriodsForParentalControl(
                "Mo-Fr 06:00-20:00; Su-Th 25:00-20:00; Su-Th; Su-Th 06:00; Fr,Sa 10:00-12:00")));
    }

    @Test
    public void theBreakIsTheEndOfTheDaysWindow() {
        ViewingPeriods p = ViewingPeriodMapper.viewingPeriodsForParentalControl("Su-Th 16:00-18:00; Fr,Sa 14:00-20:00");
        DateTime wednesday = new DateTime(2026, 12, 16, 17, 30, DateTimeZone.UTC);
        assertEquals(wednesday.withTime(18, 0, 0, 0), p.getNextBreak(wednesday));
        assertNull(p.getNextBreak(wednesday.withTime(15, 0, 0, 0)));
        assertNull(p.getNextBreak(wednesday.withTime(18, 1, 0, 0)));
        DateTime friday = new DateTime(2026, 12, 18, 19, 0, DateTimeZone.UTC);
        assertEquals(friday.withTime(20, 0, 0, 0), p.getNextBreak(friday));
    }
}
