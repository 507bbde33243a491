/*
 * Keeps a toggled subset of a backing collection in one of three modes. In all-toggled mode
 * nothing is stored and every object counts; in normal mode only objects mapped to true count; in
 * inverted mode every object counts except those mapped to false. The size is tracked by hand in
 * mSize rather than derived from the map, so add and remove check contains first to keep it
 * accurate. OrderedToggleMap stores the per-object states and remembers the order in which objects
 * were first seen, which the normal-mode iterator follows.
 */
package tiny.lib.misc.app;

import android.util.Pair;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.utils.collections.FindNextIterator;

class FastToggleCollection<T> extends AbstractCollection<T> implements ToggleCollection<T> {
    public Collection<?> mObjects;
    public boolean mAllToggled;
    public boolean mInverted;
    @NotNull
    private final OrderedToggleMap<T> mMap = new OrderedToggleMap<T>();
    private int mSize;

    public FastToggleCollection(Collection<?> objects) {
        mObjects = objects;
    }

    @Override
    public void clear() {
        mSize = 0;
        mMap.clear();
        mAllToggled = false;
        mInverted = false;
    }

    @Override
    public boolean isAllToggled() {
        return mAllToggled;
    }

    @Override
    public void setObjects(Collection<?> objects) {
        mObjects = objects;
    }

    @Override
    public boolean contains(@Nullable Object object) {
        if (object != null) {
            if (mAllToggled) {
                return true;
            }
            // With mSize at 0 nothing is toggled in any mode, so the map is not consulted.
            if (mSize != 0) {
                Boolean exists = mMap.get((T) object);
                if (!mInverted) {
                    return ((exists != null) && exists);
                } else {
                    return ((exists == null) || exists);
                }
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return (mSize == 0);
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return mAllToggled ? (Iterator<T>) mObjects.iterator() : !mInverted ? new FastToggleIterator(mMap.keySet().iterator()) : new InvertedIterator((Iterator<T>) mObjects.iterator());
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void toggleAll(boolean bToggle) {
        if (mAllToggled && bToggle) {
            return;
        }
        mAllToggled = bToggle;
        mInverted = false;
        mMap.clear();
        // The size is taken from the backing collection only here, so later changes to that
        // collection are not reflected until the next toggleAll or clear.
        mSize = bToggle ? mObjects.size() : 0;
    }

    @Override
    public boolean add(T object) {
        if (!contains(object)) {
            mSize++;
            mMap.put(object, true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean remove(Object object) {
        // The count is decremented only when the object is currently contained.
        if (!contains(object)) {
            return false;
        }
        mSize--;
        // Removing from the all-toggled state switches to inverted mode with an empty map. For
        // three objects a, b and c, removing b leaves size 2 with only b mapped to false, and a
        // and c still contained.
        if (mAllToggled) {
            mInverted = true;
            mAllToggled = false;
            mMap.clear();
        }
        // Once the last object is removed, the state resets to an empty normal mode instead of an
        // inverted map that excludes everything.
        if (mSize == 0) {
            mMap.clear();
            mInverted = false;
            return true;
        }
        mMap.put((T) object, false);
        return true;
    }

    class InvertedIterator extends FindNextIterator<T> {
        Iterator<T> mSource;

        public InvertedIterator(Iterator<T> iterator) {
            super();
            mSource = iterator;
        }

        @Nullable
        @Override
        protected T findNext() {
            T item;
            while (mSource.hasNext()) {
                item = mSource.next();
                Boolean exists = mMap.get(item);
                if ((exists == null) || exists) {
                    return item;
                }
            }
            return null;
        }
    }

    class FastToggleIterator extends FindNextIterator<T> {
        private Iterator<Pair<T, Long>> mSource;

        public FastToggleIterator(Iterator<Pair<T, Long>> source) {
            super();
            mSource = source;
        }

        @Nullable
        @Override
        protected T findNext() {
            while (mSource.hasNext()) {
                Pair<T, Long> item = mSource.next();
                // Keys mapped to false stay in the map after a remove, so each key is rechecked
                // against contains before it is returned.
                if ((item != null) && FastToggleCollection.this.contains(item.first)) {
                    return item.first;
                }
            }
            return null;
        }
    }

    static class OrderedToggleMap<E> {
        /**
         * Keys compare by their first-seen order, and two pairs with equal objects compare as
         * equal. This lets a lookup pair built from the object and its stored order find the
         * existing entry.
         */
        private final Comparator<Pair<E, Long>> mMapComparator = new Comparator<Pair<E, Long>>() {
            @Override
            public int compare(@NotNull Pair<E, Long> lhs, @NotNull Pair<E, Long> rhs) {
                if (!lhs.first.equals(rhs.first)) {
                    return lhs.second < rhs.second ? -1 : 1;
                } else {
                    return 0;
                }
            }
        };
        @NotNull
        private final HashMap<E, Long> mOrder = new HashMap<E, Long>();
        @NotNull
        private final TreeMap<Pair<E, Long>, Boolean> mMap = new TreeMap<Pair<E, Long>, Boolean>(mMapComparator);
        private long mOrderPos;

        public OrderedToggleMap() {
        }

        /**
         * Orders start at 1 and are never reused until clear, so an object removed and added again
         * keeps its original position.
         */
        protected Long getOrCreateOrder(E object) {
            Long order = mOrder.get(object);
            if (order == null) {
                order = ++mOrderPos;
                mOrder.put(object, order);
            }
            return order;
        }

        public boolean put(E item, boolean state) {
            Boolean result = mMap.put(new Pair<E, Long>(item, getOrCreateOrder(item)), state);
            // Returns whether the object was previously mapped to true.
            return (result != null) && result;
        }


        @Nullable
        public Boolean get(E item) {
            Long order = getOrder(item);
            return order != null ? mMap.get(new Pair<E, Long>(item, order)) : null;
        }

        private Long getOrder(E item) {
            return mOrder.get(item);
        }

        public void clear() {
            mMap.clear();
            mOrder.clear();
            mOrderPos = 0;
        }

        @NotNull
        public Set<Pair<E, Long>> keySet() {
            return mMap.keySet();
        }
    }

}
