/*
 * Tracks a toggled subset of an object collection by integer id rather than by object, and keeps
 * all of its state in a FastToggleCollection of ids. The backing collection is cast to
 * IdCollection to turn objects into ids on add, remove and contains, and ids back into objects
 * when iterating. Size, clearing and the all-toggled and inverted modes come straight from the id
 * collection. That collection also receives the objects, so toggleAll can take its size from them.
 */
package tiny.lib.misc.app;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.utils.collections.FindNextIterator;

class FastIdToggleCollection<T> extends AbstractCollection<T> implements ToggleCollection<T> {
    @NotNull
    private final FastToggleCollection<Integer> mToggleMap;
    private Collection<?> mObjects;

    public FastIdToggleCollection(Collection<?> objects) {
        mObjects = objects;
        mToggleMap = new FastToggleCollection<Integer>(objects);
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        // When everything is toggled, the backing collection is iterated directly. In inverted
        // mode every backing object is walked and those whose id was removed are skipped.
        // Otherwise only the toggled ids are walked, in first-toggled order, and each is looked up
        // as an object.
        return mToggleMap.isAllToggled() ? (Iterator<T>) mObjects.iterator() : new IDFastToggleIterator(mToggleMap.mInverted ? new InvertedIterator((Iterator<T>) mObjects.iterator()) : new SelectedIterator(mToggleMap.iterator()));
    }

    @Override
    public void clear() {
        mToggleMap.clear();
    }

    @Override
    public int size() {
        return mToggleMap.size();
    }

    @Override
    public boolean contains(@Nullable Object object) {
        if (!mToggleMap.isEmpty()) {
            if (object != null) {
                int id = ((IdCollection) mObjects).getIdOfObject(object);
                // An id of 0 counts as not contained, even if 0 was added.
                return (id != 0) && mToggleMap.contains(id);
            }
        }
        return false;
    }

    @Override
    public boolean remove(Object object) {
        return mToggleMap.remove(((IdCollection) mObjects).getIdOfObject(object));
    }

    @Override
    public boolean add(T object) {
        mToggleMap.add(((IdCollection) mObjects).getIdOfObject(object));
        return true;
    }

    @Override
    public void toggleAll(boolean bToggle) {
        mToggleMap.toggleAll(bToggle);
    }

    @Override
    public boolean isAllToggled() {
        return mToggleMap.isAllToggled();
    }

    @Override
    public void setObjects(Collection<?> objects) {
        mObjects = objects;
        // Both references must change together, since the id collection uses its own copy to size
        // toggleAll(true).
        mToggleMap.setObjects(objects);
    }

    class SelectedIterator extends FindNextIterator<T> {
        Iterator<Integer> mSource;
        public SelectedIterator(Iterator<Integer> source) {
            super();
            mSource = source;
        }
        @Nullable
        @Override
        protected T findNext() {
            if (!mSource.hasNext()) {
                return null;
            }
            int id = mSource.next();
            return (T) ((IdCollection) mObjects).getObjectById(id);
        }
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
                Boolean exists = mToggleMap.contains(((IdCollection) mObjects).getIdOfObject(item));
                // contains returns a primitive here, so exists is never null; in inverted mode it
                // is false only for ids marked removed.
                if ((exists == null) || exists) {
                    return item;
                }
            }
            return null;
        }
    }

    class IDFastToggleIterator extends FindNextIterator<T> {
        Iterator<T> mSource;
        public IDFastToggleIterator(Iterator<T> source) {
            super();
            mSource = source;
        }
        @Override
        protected T findNext() {
            if (!mSource.hasNext()) {
                return null;
            }
            return mSource.next();
        }
    }
}
