package com.pelmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;

import com.pelmetix.app.ColorPickerDialog;
import com.pelmetix.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
