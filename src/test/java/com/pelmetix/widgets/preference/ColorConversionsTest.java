/*
 * Checks ColorPickerPreference's hex text conversions in both directions, including the inputs it
 * must reject, and the brightness and alpha colour matrices of ColorMatrixUtils.
 */
package com.pelmetix.widgets.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.ColorMatrix;

import com.pelmetix.lib.utils.ColorMatrixUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorConversionsTest {

    @Test
    public void hexTextAndColoursConvertBothWays() {
        assertEquals("#80123456", ColorPickerPreference.convertToARGB(true, 0x80123456));
        // Without alpha the top byte is left out of the text, and six digits read back as fully
        // opaque, 0xFF123456.
        assertEquals("#123456", ColorPickerPreference.convertToARGB(false, 0x80123456));
        assertEquals(0x80123456, ColorPickerPreference.convertToColorInt("#80123456"));
        assertEquals(0xFF123456, ColorPickerPreference.convertToColorInt("#123456"));
        // The leading # is optional when reading.
        assertEquals(0xFFABCDEF, ColorPickerPreference.convertToColorInt("abcdef"));
        // 0, all ones and 0x7F00FF01 cover zero, a negative int and a half alpha; the round trip
        // without alpha forces the top byte to FF.
        for (int color : new int[] {0, 0xFFFFFFFF, 0x7F00FF01}) {
            assertEquals(color, ColorPickerPreference.convertToColorInt(ColorPickerPreference.convertToARGB(true, color)));
            assertEquals(color | 0xFF000000,
                    ColorPickerPreference.convertToColorInt(ColorPickerPreference.convertToARGB(false, color)));
        }
        // what ColorPickerDialog's hex field rejects, tinting it red
        for (String bad : new String[] {"", "#", "#12345", "#1234567", "#GG3456", "#123456789"}) {
            try {
                ColorPickerPreference.convertToColorInt(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void matricesDimAndFade() {
        ColorMatrix dim = new ColorMatrix();
        ColorMatrixUtils.setBrightness(dim, 0.8f);
        float[] m = dim.getArray();
        // Indexes 0, 6, 12 and 18 are the diagonal of the 4x5 matrix, scaling red, green, blue and
        // alpha; brightness scales the first three and leaves alpha at 1.
        assertEquals(0.8f, m[0], 0);
        assertEquals(0.8f, m[6], 0);
        assertEquals(0.8f, m[12], 0);
        assertEquals(1f, m[18], 0);
        ColorMatrix fade = new ColorMatrix();
        ColorMatrixUtils.setAlpha(fade, 0.5f);
        m = fade.getArray();
        // Alpha scales only index 18, so red stays at 1.
        assertEquals(1f, m[0], 0);
        assertEquals(0.5f, m[18], 0);
    }
}
