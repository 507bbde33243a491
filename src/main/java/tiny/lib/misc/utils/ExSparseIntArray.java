package tiny.lib.misc.utils;

import android.util.SparseIntArray;

import java.util.Iterator;

/** A SparseIntArray that iterates over its values and finds the key nearest to another. */
public class ExSparseIntArray extends SparseIntArray implements Iterable<Integer> {
    public void remove(int key) {
        delete(key);
    }

    /** The index of the key closest to the given one (the lower on a tie), or -1 when empty. */
    public int findNearest(int key) {
        return ExSparseArray.nearest(size(), this::keyAt, key);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            int index;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public Integer next() {
                return valueAt(index++);
            }

            @Override
            public void remove() {
                removeAt(--index);
            }
        };
    }
}
