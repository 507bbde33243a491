/*
 * Checks ExCollections helpers. enhance wraps a plain list as an IExList whose search, count,
 * join, collect, grouping and fold methods take Ops callbacks. inject folds the same way over
 * array-backed and linked lists. The synchronized sparse array wrappers pass removals through to
 * the array they wrap.
 */
package tiny.lib.misc.utils.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.utils.ExSparseArray;
import tiny.lib.misc.utils.ExSparseIntArray;

@RunWith(RobolectricTestRunner.class)
public class ExCollectionsTest {
    /**
     * Shared predicate for the search checks: it is true for even numbers, so in 1 to 5 it matches
     * 2 and 4.
     */
    final Ops.Search<Integer> even = new Ops.Search<Integer>() {
        public boolean op(Integer item) {
            return item % 2 == 0;
        }
    };

    @Test
    public void listsAreSearchedMappedGroupedAndJoined() {
        IExList<Integer> list = ExCollections.enhance(Arrays.asList(1, 2, 3, 4, 5));
        assertTrue(list.any(even));
        assertEquals(2, list.count(even));
        // find returns the first match, 2, while findAll keeps every match in order.
        assertEquals(Integer.valueOf(2), list.find(even));
        assertEquals(Arrays.asList(2, 4), list.findAll(even));
        assertEquals("1,2,3,4,5", list.join(","));
        IExList<String> names = list.collect(new Ops.Map<Integer, String>() {
            public String op(Integer item) {
                return "#" + item;
            }
        });
        assertEquals(Arrays.asList("#1", "#2", "#3", "#4", "#5"), names);
        // equal lists hash alike, so the list made is found in a hash set of plain lists
        assertTrue(new HashSet<Object>(Arrays.asList(Arrays.asList("#1", "#2", "#3", "#4", "#5"))).contains(names));
        // map groups the items into the map passed in, keyed by what the callback returns (here
        // parity in a TreeMap), and keeps each group in source order.
        Map<Boolean, IExList<Integer>> groups = list.map(new TreeMap<Boolean, IExList<Integer>>(),
                new Ops.Map<Integer, Boolean>() {
                    public Boolean op(Integer item) {
                        return item % 2 == 0;
                    }
                });
        assertEquals(Arrays.asList(1, 3, 5), groups.get(false));
        assertEquals(Arrays.asList(2, 4), groups.get(true));
    }

    @Test
    public void bothKindsOfListFoldAlike() {
        Ops.Acc<Integer> sum = new Ops.Acc<Integer>() {
            public Integer op(Integer acc, Integer item) {
                // Without a start value, inject passes null as the first accumulator, so the
                // callback takes the first item as it is: 1, 3, 6, 10, 15.
                return acc == null ? item : acc + item;
            }
        };
        assertEquals(Integer.valueOf(15), ExCollections.enhance(Arrays.asList(1, 2, 3, 4, 5)).inject(sum));
        assertEquals(Integer.valueOf(15), ExCollections.enhance(new LinkedList<Integer>(Arrays.asList(1, 2, 3, 4, 5))).inject(sum));
        // With a start value the fold begins there: 10+1+2+3+4+5 = 25.
        assertEquals(Integer.valueOf(25), new ExArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5)).inject(10, sum));
    }

    @Test
    public void synchronizedSparseArraysRemoveFromTheArrayTheyWrap() {
        // removeAt on the wrapper must reach the wrapped array; a size of 0 afterwards shows that
        // the entry for key 7 is gone.
        ExSparseArray<String> array = ExCollections.synchronizedSparseArray(new ExSparseArray<String>());
        array.put(7, "seven");
        array.removeAt(array.indexOfKey(7));
        assertEquals(0, array.size());
        ExSparseIntArray ints = ExCollections.synchronizedSparseIntArray(new ExSparseIntArray());
        ints.put(7, 1);
        ints.removeAt(ints.indexOfKey(7));
        assertEquals(0, ints.size());
    }
}
