/*
 * Pins down the static helpers of TimeUtil and CheckString with fixed dates and strings, and
 * checks that a CryptManager token made by one instance can be read back by another.
 */
package com.zalvavex.phone.run.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The date, input and token rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void weeksRunMondayToSunday() {
        // 2024-03-03 is a Sunday, 2024-03-04 a Monday
        assertArrayEquals(new String[]{"2024-02-26", "2024-03-03"}, TimeUtil.getMonSunBydate("2024-3-3"));
        // Input may drop leading zeros; the returned dates come back zero-padded.
        assertArrayEquals(new String[]{"2024-03-04", "2024-03-10"}, TimeUtil.getMonSunBydate("2024-3-4"));
        // Sunday counts as day 1 and Saturday, 2024-03-09, as day 7.
        assertEquals(1, TimeUtil.getWeekByDate("2024-03-03"));
        assertEquals(7, TimeUtil.getWeekByDate("2024-03-09"));
        // An offset of -1 week moves Sunday 2024-03-03 back seven days.
        assertEquals("2024-02-25", TimeUtil.getDateByWeekop("2024-3-3", -1));
        assertTrue(TimeUtil.isDateString("2024-3-1"));
        assertFalse(TimeUtil.isDateString("2024/03/01"));
    }

    @Test
    public void relativeTimesComeFromDateOrDateTime() {
        Date then = TimeUtil.stringToDate("2024-03-01 10:00:00");
        // From 1 March 10:00:00 to 3 March 13:25:59 is 2 days, 3 hours, 25 minutes and 59 seconds;
        // the seconds are dropped.
        assertArrayEquals(new long[]{2, 3, 25}, TimeUtil.compareTimes(TimeUtil.stringToDate("2024-03-03 13:25:59"), then));
        // A date-only string parses to midnight, so adding one day lands on the next midnight.
        assertEquals(TimeUtil.stringToDate("2024-03-02 00:00:00"), TimeUtil.dateAddDay(TimeUtil.stringToDate("2024-03-01"), 1));
        assertNull(TimeUtil.stringToDate("yesterday"));
        assertEquals("2024-03-01 10:00", TimeUtil.transformDate("2024-03-01 10:00:59", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
    }

    @Test
    public void inputChecks() {
        // Eleven digits starting 13 pass; ten digits, or a 12 prefix, fail.
        assertTrue(CheckString.isMobileNO("13912345678"));
        assertFalse(CheckString.isMobileNO("1391234567"));
        assertFalse(CheckString.isMobileNO("12912345678"));
        assertTrue(CheckString.isEmail("ann.lee@mail.example.com"));
        // A domain with no dot fails.
        assertFalse(CheckString.isEmail("ann@example"));
        assertTrue(CheckString.password("Abc123#x"));
        // Passwords need an upper-case letter, a digit and a symbol; each failing case lacks
        // exactly one of them.
        assertFalse(CheckString.password("abc123#x"));
        assertFalse(CheckString.password("Abcdef#x"));
        assertFalse(CheckString.password("Abc123xy"));
    }

    @Test
    public void tokenGivesBackUserAndLoginTime() {
        long before = System.currentTimeMillis();
        String token = new CryptManager().produceUserToken(21193L);
        // a fresh manager (another start of the app) reads it back
        CryptManager other = new CryptManager();
        assertEquals("21193", other.getUserId(token));
        long time = other.getUserLoginTime(token).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // The token is made of lower-case hex digits only.
        assertTrue(token.matches("[0-9a-f]+"));
    }
}
