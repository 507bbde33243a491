package com.pelmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;

import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.widget.GridView;

import com.pelmetix.app.ColorPickerDialog;
import com.pelmetix.lib.widget.ViewPagerHeader;
import com.pelmetix.widgets.preference.ColorMultiChoicePreference;
import com.pelmetix.widgets.preference.ColorPickerSwatchesPreference;
import com.privivio.brickspidersolitaire.AppHost;
import com.pelmetix.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.utils.ArrayUtils;

/** Each of com.pelmetix's dialogs, preferences and controls opens from its own code and does its job. */
@RunWith(RobolectricTestRunner.class)
public class PelmetixScreensTest {

    @Test
    public void theColorPickerTakesHexAndHueAndValueAndReturnsThePick() {
        Activity activity = PelmetixHost.host();
        ColorPickerDialog picker = new ColorPickerDialog(activity, true, 0xFF112233);
        picker.show();
        PelmetixHost.idle();
        PelmetixHost.layout(picker.getWindow().getDecorView());
        EditText hex = (EditText) picker.findViewById(R.id.color_hex);
        assertEquals("#FF112233", hex.getText().toString());
        hex.setText("#8000FF00");
        assertEquals(0x8000FF00, picker.getCurrentColor());
        // the hue strip's far end is red again; the value square's top right is full colour
        PelmetixHost.touch(picker.findViewById(R.id.color_hsv_hue), 1, 1);
        PelmetixHost.touch(picker.findViewById(R.id.color_hsv_value), 1, 0);
        assertEquals(0x80FF0000, picker.getCurrentColor());
        PelmetixHost.touch(picker.findViewById(R.id.color_hsv_value), 0.5f, 0.5f);
        float[] hsv = new float[3];
        Color.colorToHSV(picker.getCurrentColor(), hsv);
        assertEquals(0.5f, hsv[1], 0.02f);
        assertEquals(0.5f, hsv[2], 0.02f);
        assertEquals("#" + Integer.toHexString(picker.getCurrentColor()).toUpperCase(), hex.getText().toString());
        assertEquals(0xFF112233, picker.getColor());
        PelmetixHost.click(activity, "Tap to select");
        assertEquals(picker.getCurrentColor(), picker.getColor());
        assertFalse(picker.isShowing());
    }

    @Test
    public void swatchAndMultiColourPreferencesStoreThePickedColours() {
        ColorPickerSwatchesPreference swatch = new ColorPickerSwatchesPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "swatch", android.R.attr.title, "Colour", android.R.attr.entries, "@array/color_swatches"));
        ColorMultiChoicePreference multi = new ColorMultiChoicePreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "colors", android.R.attr.title, "Colours", android.R.attr.entries, "@array/color_swatches"));
        PreferenceActivity screen = PelmetixHost.settings(swatch, multi);

        PelmetixHost.click(screen, "Colour");
        Dialog dialog = AppHost.dialog();
        ViewPagerHeader header = (ViewPagerHeader) dialog.findViewById(R.id.header);
        assertEquals("Swatches", header.getTitle(0));
        assertEquals("Custom", header.getTitle(1));
        GridView grid = (GridView) dialog.findViewById(R.id.grid);
        PelmetixHost.clickItem(grid, 3);
        assertFalse(dialog.isShowing());
        assertEquals(0xFF4CAF50, swatch.getColor());
        assertEquals(0xFF4CAF50, swatch.getSharedPreferences().getInt("swatch", 0));

        PelmetixHost.click(screen, "Colours");
        grid = (GridView) AppHost.dialog().findViewById(R.id.grid);
        PelmetixHost.clickItem(grid, 0);
        PelmetixHost.clickItem(grid, 4);
        PelmetixHost.click(screen, "OK");
        String stored = multi.getSharedPreferences().getString("colors", "");
        int[] colours = ArrayUtils.stringToIntArray(stored, new int[0]);
        java.util.Arrays.sort(colours);
        assertEquals("[" + 0xFF2196F3 + ", " + 0xFFF44336 + "]", java.util.Arrays.toString(colours));
    }
}
