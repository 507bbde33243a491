/*
 * Checks that DurationHelper writes seconds as hour, minute and second parts and reads typed
 * durations back.
 */
package com.pelmetix.lib.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.TestProcess;

@RunWith(RobolectricTestRunner.class)
public class DurationHelperTest {

    /**
     * parseValueText fills the result passed in instead of returning one; this wrapper returns it
     * for the asserts.
     */
    SliderPreference.ParseResult parse(DurationHelper helper, String text) {
        SliderPreference.ParseResult result = new SliderPreference.ParseResult();
        helper.parseValueText(text, result);
        return result;
    }

    @Test
    public void durationsAreFormattedAndParsedBack() {
        TestProcess.restart();
        DurationHelper helper = new DurationHelper();
        // Hours always show, a zero minute part is left out, and zero seconds gives just "0h";
        // with true every part shows, zero-padded.
        assertEquals("1h 02m 05s", helper.getFormattedValue(3725, false));
        assertEquals("1h 05s", helper.getFormattedValue(3605, false));
        assertEquals("0h", helper.getFormattedValue(0, false));
        assertEquals("0h 01m 05s", helper.getFormattedValue(65, true));

        assertEquals(Integer.valueOf(3725), parse(helper, "1h 02m 05s").value);
        // Two bare numbers are read as hours then minutes, so "1 30" is 5400 s.
        assertEquals(Integer.valueOf(5400), parse(helper, "1 30").value);
        assertEquals(Integer.valueOf(90), parse(helper, "1m 30s").value);
        assertFalse(parse(helper, "2m").isError);
        assertTrue(parse(helper, "abc").isError);

        assertEquals(300, DurationHelper.timeToInt("5m"));
        // timeToInt takes a decimal point or a comma and ignores surrounding spaces; a bare number
        // counts as seconds.
        assertEquals(5400, DurationHelper.timeToInt("1.5h"));
        assertEquals(5400, DurationHelper.timeToInt("1,5h"));
        assertEquals(30, DurationHelper.timeToInt(" 30 "));
    }
}
