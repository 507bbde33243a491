/*
 * Checks StepsSeekBar's mapping between bar positions and values when its range is split into
 * parts, each with its own step size.
 */
package com.pelmetix.lib.controls;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepsSeekBarTest {

    @Test
    public void positionsMapToValuesAcrossRangesOfDifferentSteps() {
        StepsSeekBar bar = new StepsSeekBar(RuntimeEnvironment.getApplication());
        final List<Integer> heard = new ArrayList<Integer>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                heard.add(value);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // From 0 to 1m, 60 seconds in steps of 1, gives 60 positions; 1m to 5m in steps of 5 gives
        // 240 / 5 = 48 more, so the max is 108 and values run from 0 to 300.
        bar.initRanges("0,1;1m,5;5m,0");
        assertEquals(60 + 48, bar.getMax());
        assertEquals(0, bar.getMinValue());
        assertEquals(300, bar.getMaxValue());

        // 110 is 60 plus 10 steps of 5, which is position 70. 112 and 113 also land on 70, so
        // positions round down, yet getValue keeps the exact value set.
        bar.setValue(110);
        assertEquals(70, bar.getProgress());
        bar.setValue(112);
        assertEquals(70, bar.getProgress());
        assertEquals(112, bar.getValue());
        bar.setValue(45);
        assertEquals(45, bar.getProgress());
        bar.setValue(113);
        assertEquals(70, bar.getProgress());
        assertEquals(113, bar.getValue());

        bar.setProgress(71);
        // Progress 71 is 60 + 11 x 5 = 115; 200 is past the max and is reported as 300.
        bar.setProgress(200);
        assertEquals(115, heard.get(heard.size() - 2).intValue());
        assertEquals(300, heard.get(heard.size() - 1).intValue());
    }
}
