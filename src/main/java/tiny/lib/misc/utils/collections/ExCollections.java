/*
 * Provides static factories that wrap plain collections and sparse arrays with extra behaviour.
 * For enhance, the Collection and List overloads are chosen by the argument's static type at
 * compile time, and the List overload then chooses a wrapper by whether the list implements
 * RandomAccess. Two nested classes put locking in front of an ExSparseArray or ExSparseIntArray.
 * Most of their overrides lock a mutex and forward to a target array, while get(int), remove,
 * findNearest and iterator call the inherited code instead. The private constructor keeps the
 * class from being instantiated.
 */
package tiny.lib.misc.utils.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import org.jetbrains.annotations.NotNull;

import tiny.lib.misc.utils.ExSparseArray;
import tiny.lib.misc.utils.ExSparseIntArray;

public class ExCollections {

    /**
     * One shared instance over Collections.emptyList(), which rejects modification; the raw type
     * lets emptyCollection return it for any element type.
     */
    static final IExList EMPTY_LIST = enhance(Collections.emptyList());

    private ExCollections() {
    }

    @NotNull
    public static <T> IExCollection<T> enhance(Collection<T> collection) {
        // A List whose static type at the call site is Collection still gets this generic wrapper,
        // because the overload is fixed at compile time.
        return new ExCollectionWrapper<>(collection);
    }

    @NotNull
    public static <T> IExList<T> enhance(List<T> collection) {
        // RandomAccess lists such as ArrayList get ExRandomAccessWrapper; others such as
        // LinkedList get ExListWrapper.
        return (collection instanceof RandomAccess)
                ? new ExRandomAccessWrapper<>(collection)
                : new ExListWrapper<>(collection);
    }

    @NotNull
    @SuppressWarnings("unused")
    public static <E> IExList<E> emptyCollection() {
        //noinspection unchecked
        return EMPTY_LIST;
    }

    @NotNull
    public static <E> ExSparseArray<E> synchronizedSparseArray(ExSparseArray<E> source) {
        // Only calls made through the returned object take the lock; calls made on source directly
        // do not.
        return new SynchronizedSparseArray<>(source);
    }

    @NotNull
    public static ExSparseIntArray synchronizedSparseIntArray(ExSparseIntArray source) {
        return new SynchronizedSparseIntArray(source);
    }

    public static class SynchronizedSparseArray<E> extends ExSparseArray<E> {

        /**
         * The locking overrides act only on target, never on the state this object inherits from
         * ExSparseArray.
         */
        final ExSparseArray<E> target;
        /**
         * The one-argument constructor uses the wrapper itself as the lock, and the two-argument
         * one lets several objects share a lock. Callers that hold the mutex can make a sequence
         * such as indexOfKey then valueAt atomic against other locked calls.
         */
        final Object mutex;

        public SynchronizedSparseArray(ExSparseArray<E> array) {
            this.target = array;
            this.mutex = this;
        }

        public SynchronizedSparseArray(ExSparseArray<E> array, Object mutex) {
            this.target = array;
            this.mutex = mutex;
        }

        @Override
        public void append(int key, E value) {
            synchronized (mutex) {
                target.append(key, value);
            }
        }

        @Override
        public void clear() {
            synchronized (mutex) {
                target.clear();
            }
        }

        @Override
        public void delete(int key) {
            synchronized (mutex) {
                target.delete(key);
            }
        }

        /**
         * Like remove, findNearest and iterator, this takes no lock here and runs the inherited
         * ExSparseArray code, so what it reaches depends on that code.
         */
        @Override
        public E get(int key) {
            return super.get(key);
        }

        @Override
        public E get(int key, E valueIfKeyNotFound) {
            synchronized (mutex) {
                return target.get(key, valueIfKeyNotFound);
            }
        }

        @Override
        public int indexOfKey(int key) {
            synchronized (mutex) {
                return target.indexOfKey(key);
            }
        }

        @Override
        public int indexOfValue(E value) {
            synchronized (mutex) {
                return target.indexOfValue(value);
            }
        }

        @Override
        public int keyAt(int index) {
            synchronized (mutex) {
                return target.keyAt(index);
            }
        }

        @Override
        public void put(int key, E value) {
            synchronized (mutex) {
                target.put(key, value);
            }
        }

        @Override
        public void remove(int key) {
            super.remove(key);
        }

        @Override
        public void removeAt(int index) {
            synchronized (mutex) { target.removeAt(index); }
        }

        @Override
        public void setValueAt(int index, E value) {
            synchronized (mutex) {
                target.setValueAt(index, value);
            }
        }

        @Override
        public int size() {
            synchronized (mutex) {
                return target.size();
            }
        }

        @Override
        public int findNearest(int key) {
            return super.findNearest(key);
        }

        @NotNull
        @Override
        public Iterator<E> iterator() {
            return super.iterator();
        }

        @Override
        public E valueAt(int index) {
            synchronized (mutex) {
                return target.valueAt(index);
            }
        }
    }

    /**
     * Uses the same target-and-mutex scheme as SynchronizedSparseArray, for int values.
     */
    public static class SynchronizedSparseIntArray extends ExSparseIntArray {

        final ExSparseIntArray target;
        final Object mutex;

        public SynchronizedSparseIntArray(ExSparseIntArray array) {
            this.target = array;
            this.mutex = this;
        }

        public SynchronizedSparseIntArray(ExSparseIntArray array, Object mutex) {
            this.target = array;
            this.mutex = mutex;
        }

        @Override
        public void append(int key, int value) {
            synchronized (mutex) {
                target.append(key, value);
            }
        }

        @Override
        public void clear() {
            synchronized (mutex) {
                target.clear();
            }
        }

        @Override
        public void delete(int key) {
            synchronized (mutex) {
                target.delete(key);
            }
        }

        /**
         * As in the object version, get(int), remove, findNearest and iterator do not lock and run
         * the inherited ExSparseIntArray code.
         */
        @Override
        public int get(int key) {
            return super.get(key);
        }

        @Override
        public int get(int key, int valueIfKeyNotFound) {
            synchronized (mutex) {
                return target.get(key, valueIfKeyNotFound);
            }
        }

        @Override
        public int indexOfKey(int key) {
            synchronized (mutex) {
                return target.indexOfKey(key);
            }
        }

        @Override
        public int indexOfValue(int value) {
            synchronized (mutex) {
                return target.indexOfValue(value);
            }
        }

        @Override
        public int keyAt(int index) {
            synchronized (mutex) {
                return target.keyAt(index);
            }
        }

        @Override
        public void put(int key, int value) {
            synchronized (mutex) {
                target.put(key, value);
            }
        }

        @Override
        public void remove(int key) {
            super.remove(key);
        }

        @Override
        public void removeAt(int index) {
            synchronized (mutex) { target.removeAt(index); }
        }

        @Override
        public void setValueAt(int index, int value) {
            synchronized (mutex) {
                target.setValueAt(index, value);
            }
        }

        @Override
        public int size() {
            synchronized (mutex) {
                return target.size();
            }
        }

        @Override
        public int findNearest(int key) {
            return super.findNearest(key);
        }

        @NotNull
        @Override
        public Iterator<Integer> iterator() {
            return super.iterator();
        }

        @Override
        public int valueAt(int index) {
            synchronized (mutex) {
                return target.valueAt(index);
            }
        }
    }
}
