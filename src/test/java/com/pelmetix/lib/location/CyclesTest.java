/*
 * Checks SunCycles' sunrise, sunset and altitude, and MoonCycles' age, against known dates, with
 * every instant built in UTC.
 */
package com.pelmetix.lib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class CyclesTest {
    static final long MINUTE = 60 * 1000;

    /**
     * Calendar months count from zero, hence month - 1; clear() zeroes seconds and milliseconds,
     * so the instant falls exactly on the minute.
     */
    static long utc(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void theSunRisesAndSetsAtTheRightTimes() {
        // London, 51.51 N, 0.13 W; on 21 June 2024 the sun rose at 03:43 and set at 20:21 UTC
        SunCycles sun = new SunCycles(51.51, 0.13, 0);
        // SunCycles takes longitude with west positive: London's 0.13 W is passed as 0.13 and
        // Berlin's 13.40 E below as -13.40. Noon is expected inside the day, and 23:30 and 02:30
        // outside it.
        assertTrue(sun.isSunUp(utc(2024, 6, 21, 12, 0)));
        assertEquals(utc(2024, 6, 21, 3, 43), sun.getSunrise(), 10 * MINUTE);
        assertEquals(utc(2024, 6, 21, 20, 21), sun.getSunset(), 10 * MINUTE);
        assertFalse(sun.isSunUp(utc(2024, 6, 21, 23, 30)));
        assertFalse(sun.isSunUp(utc(2024, 6, 21, 2, 30)));
        assertTrue(sun.getAltitude(utc(2024, 6, 21, 12, 10)) > 55);
        assertTrue(sun.getAltitude(utc(2024, 6, 21, 0, 10)) < 0);

        // Berlin, 52.52 N, 13.40 E; on 5 November 2024 the sunrise equation with these constants
        // gives 06:12 UTC, 4 h 39 min before the transit at 10:51
        sun = new SunCycles(52.52, -13.40, 0);
        assertTrue(sun.isSunUp(utc(2024, 11, 5, 12, 0)));
        assertEquals(utc(2024, 11, 5, 6, 12), sun.getSunrise(), 2 * MINUTE);
    }

    @Test
    public void theMoonIsNewAndFullOnItsDays() {
        TimeZone zone = TimeZone.getDefault();
        // MoonCycles runs with UTC as the default zone, and the old default is put back in finally
        // so later tests in the same JVM keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MoonCycles moon = new MoonCycles();
            // new moon on 6 June 2024, full moon on 22 June 2024
            moon.update(utc(2024, 6, 6, 12, 0));
            float newAge = moon.getAgeDays();
            // Near a new moon the age may sit just after 0 or just before the end of the cycle, so
            // both sides are accepted.
            assertTrue(newAge < 1.5 || newAge > 28);
            moon.update(utc(2024, 6, 22, 12, 0));
            assertEquals(15.0, moon.getAgeDays(), 1.5);
            // getAge is expected to be the age in days divided by a 29.53-day cycle, a fraction
            // between 0 and 1.
            assertEquals(moon.getAgeDays() / 29.53, moon.getAge(), 0.001);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
