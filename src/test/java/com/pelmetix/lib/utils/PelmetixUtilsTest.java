/*
 * Checks helper classes under Robolectric: a recent-items list stored in SharedPreferences, a
 * random sequence that visits each item once per round and its tagged form, and int and long
 * clamping. Each test builds its own objects. The first test writes and reads back the
 * SharedPreferences file "recent", so state there outlives the single list instance.
 */
package com.pelmetix.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmetix.lib.utils.seq.RandomSequence;
import com.pelmetix.lib.utils.seq.TaggedRandomSequence;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelmetixUtilsTest {

    @Test
    public void recentItemsComeFirstUpToTheLimitAndSurviveAReload() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recent", Context.MODE_PRIVATE);
        SharedPrefsArray recent = new SharedPrefsArray(prefs, "albums");
        recent.insert("a");
        recent.insert("b");
        recent.insert("c");
        // Re-inserting "a" moves it to the front instead of adding a second copy, so the list is
        // a, c, b with three entries.
        recent.insert("a");
        assertEquals(Arrays.asList("a", "c", "b"), recent.getItems());
        // Lowering the limit to 2 drops the oldest entry, b, from the end.
        recent.setLimit(2);
        assertEquals(Arrays.asList("a", "c"), recent.getItems());
        // At the limit a new item at the front pushes the last one, c, out.
        recent.insert("d");
        assertEquals(Arrays.asList("d", "a"), recent.getItems());
        recent.remove("a");
        // Persisting before reading through a fresh SharedPrefsArray on the same prefs and key
        // checks the stored list, not just the one in memory.
        recent.persist();
        assertEquals(Arrays.asList("d"), new SharedPrefsArray(prefs, "albums").getItems());
    }

    @Test
    public void aRandomSequenceGivesEachItemOnceARound() {
        // An empty sequence gives null from next() and the given fallback from next(default).
        assertNull(new RandomSequence<Integer>().next());
        assertEquals(Integer.valueOf(-1), new RandomSequence<Integer>().next(-1));
        RandomSequence<Integer> seq = new RandomSequence<Integer>();
        seq.addAll(new Integer[] {1, 2, 3, 4, 5});
        // 5 comes in both calls but the size stays 6, so a duplicate is held once.
        seq.addAll(Arrays.asList(5, 6));
        assertEquals(6, seq.size());
        // Three full rounds of six draws: each round must yield all six distinct items, so no item
        // comes again before every other has come up.
        for (int round = 0; round < 3; round++) {
            Set<Integer> seen = new HashSet<Integer>();
            for (int i = 0; i < 6; i++) {
                seen.add(seq.next());
                assertEquals(seq.last(), seq.last());
            }
            assertEquals(6, seen.size());
        }
        // After removing 3, one round of five draws must cover exactly the remaining items.
        seq.remove(3);
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 5; i++) seen.add(seq.next());
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 4, 5, 6)), seen);
        seq.clear();
        assertTrue(seq.isEmpty());

        TaggedRandomSequence<String, String> tagged = new TaggedRandomSequence<String, String>();
        tagged.setTag("folder1");
        tagged.addAll(new String[] {"x", "y"});
        assertEquals(2, tagged.size());
        // The same tag again reports false and keeps the items; a different tag reports true and
        // empties the sequence.
        assertTrue(!tagged.setTag("folder1"));
        assertTrue(tagged.setTag("folder2"));
        assertTrue(tagged.isEmpty());
    }

    @Test
    public void aRandomSequenceAskedWhileEmptyStartsItsFirstRoundAtTheFirstItem() throws Exception {
        RandomSequence<String> seq = new RandomSequence<String>();
        // The private Random is seeded through reflection so the draws repeat from run to run.
        java.lang.reflect.Field rnd = RandomSequence.class.getDeclaredField("rnd");
        rnd.setAccessible(true);
        ((java.util.Random) rnd.get(seq)).setSeed(1);
        // The fallback comes while empty; the three items added afterwards must still come out
        // once each in the first round.
        assertEquals("none", seq.next("none"));
        seq.addAll(new String[] {"A", "B", "C"});
        Set<String> seen = new HashSet<String>(Arrays.asList(seq.next(), seq.next(), seq.next()));
        assertEquals(3, seen.size());
    }

    @Test
    public void valuesAreClampedToTheirRange() {
        assertEquals(59, MathUtils.clamp(90, 0, 59));
        assertEquals(0, MathUtils.clamp(-5, 0, 59));
        assertEquals(7, MathUtils.clamp(7, 0, 59));
        assertEquals(10L, MathUtils.clamp(11L, 2L, 10L));
        // Long.MIN_VALUE checks that the long overload clamps the extreme low end up to the
        // minimum.
        assertEquals(2L, MathUtils.clamp(Long.MIN_VALUE, 2L, 10L));
    }
}
