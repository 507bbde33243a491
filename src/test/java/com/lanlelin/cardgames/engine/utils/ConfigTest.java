/*
 * Robolectric tests for Config and two helpers. The first test reads settings with resource
 * defaults, writes some, and checks that a later Config.get sees them. It also checks that they
 * land in the shared preferences file Config.CFG_NAME under plain key names, and that edits to
 * that file show through Config. The second test round-trips bytes through FlexBase64 with and
 * without line wrapping and checks that junk input fails with IOException. It also checks that
 * Converters.slurp returns long UTF-8 text unchanged.
 */
package com.lanlelin.cardgames.engine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlelin.cardgames.engine.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.TestProcess;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void settingsAreReadWithResourceDefaultsAndStoredInTheSettingsFile() {
        TestProcess.restart();
        Config config = Config.get();
        assertTrue(config.getBoolean(R.string.pref_sound_key, R.bool.pref_sound_def));
        assertEquals("1", config.getString(R.string.pref_backstyle_key, R.string.pref_backstyle_def));
        assertEquals(0, config.getInt(R.string.pref_backgradienttype_key, R.integer.pref_backgradienttype_def));
        assertEquals(0xFF0B6623, config.getColor(R.string.pref_start_color_key, R.color.pref_start_color_def));

        config.putBoolean(R.string.pref_sound_key, false);
        config.putString(R.string.pref_backstyle_key, "2");
        // A fresh get must see the puts, whether it returns the same instance or rereads the file.
        Config again = Config.get();
        assertFalse(again.getBoolean(R.string.pref_sound_key, R.bool.pref_sound_def));
        assertEquals("2", again.getString(R.string.pref_backstyle_key, R.string.pref_backstyle_def));

        // the file the settings screen edits
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences(Config.CFG_NAME,
                Context.MODE_PRIVATE);
        // Passes only if the sound key resource resolves to "pref_sound", so the stored key name
        // is pinned too.
        assertFalse(file.getBoolean("pref_sound", true));
        // commit writes at once, so the next get must read through to the file rather than keep an
        // older value.
        file.edit().putInt("pref_backgradienttype", 1).commit();
        assertEquals(1, Config.get().getInt(R.string.pref_backgradienttype_key, R.integer.pref_backgradienttype_def));
    }

    @Test
    public void savedStatesAndTextsComeBackWhole() throws IOException {
        byte[] state = new byte[300];
        // The cast wraps i * 7 into a byte, and since 7 shares no factor with 256, the first 256
        // entries take every byte value once.
        for (int i = 0; i < state.length; i++) state[i] = (byte) (i * 7);
        for (boolean wrap : new boolean[] {false, true}) {
            String text = FlexBase64.encodeString(ByteBuffer.wrap(state), wrap);
            // Line breaks must appear only when wrapping is asked for.
            assertEquals(wrap, text.contains("\n"));
            ByteBuffer back = FlexBase64.decode(text);
            byte[] bytes = new byte[back.remaining()];
            back.get(bytes);
            assertEquals(java.util.Arrays.toString(state), java.util.Arrays.toString(bytes));
        }
        try {
            FlexBase64.decode("not base64!");
            // An AssertionError is not an IOException, so it escapes the catch and fails the test.
            throw new AssertionError("decoded junk");
        } catch (IOException expected) {
        }
        // The text is over 5000 bytes, far beyond the 64 passed to slurp, and holds é, which is
        // two bytes in UTF-8.
        String svg = "<svg>\u00e9" + "x".repeat(5000) + "</svg>";
        assertEquals(svg, Converters.slurp(new ByteArrayInputStream(svg.getBytes("UTF-8")), 64));
    }
}
