package tiny.lib.misc.utils;

import android.util.SparseArray;

import java.util.Iterator;

/** A SparseArray that iterates over its values and finds the key nearest to another. */
public class ExSparseArray<E> extends SparseArray<E> implements Iterable<E> {
    public ExSparseArray() {
    }

    public ExSparseArray(ExSparseArray<E> source) {
        for (int i = 0; i < source.size(); i++) {
            append(source.keyAt(i), source.valueAt(i));
        }
    }

    /** The index of the key closest to the given one (the lower on a tie), or -1 when empty. */
    public int findNearest(int key) {
        return nearest(size(), this::keyAt, key);
    }

    /** Of keys 0..size-1 in order, the index of the one closest to the key. */
    static int nearest(int size, java.util.function.IntUnaryOperator keyAt, int key) {
        int best = -1;
        for (int i = 0; i < size; i++) {
            if (best < 0 || Math.abs((long) keyAt.applyAsInt(i) - key) < Math.abs((long) keyAt.applyAsInt(best) - key)) best = i;
        }
        return best;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            int index;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public E next() {
                return valueAt(index++);
            }

            @Override
            public void remove() {
                removeAt(--index);
            }
        };
    }
}
