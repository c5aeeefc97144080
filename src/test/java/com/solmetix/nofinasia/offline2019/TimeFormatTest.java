/*
 * Checks that TimeFormat.format shows milliseconds as m:ss below an hour and as h:mm:ss from an
 * hour on, dropping leftover milliseconds (59999 gives "0:59").
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsUntilAnHourThenHours() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
    }
}
