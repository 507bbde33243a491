/*
 * Base for read-only List views whose subclasses supply get, indexOf and sizeReal, while every
 * mutating method here and on its iterators throws RuntimeException. A nestable size lock freezes
 * what size reports. lockSize records sizeReal on the first lock only and counts nesting, and
 * unlockSize counts down. size returns the recorded value while the count is above zero and the
 * live value otherwise. Every lockSize needs a matching unlockSize, or size stays frozen.
 */
package tiny.lib.misc.utils;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import org.jetbrains.annotations.NotNull;

public abstract class ROList<E> extends AbstractList<E> implements List<E>, RandomAccess
{

    /**
     * Size recorded by the outermost lockSize; it is only read while lockCounter is positive, so
     * its initial -1 is never returned.
     */
    private int lockedSize = -1;
    private int lockCounter = 0;

    protected ROList()
    {
    }

    public boolean contains(Object object)
    {
        // Membership relies entirely on the subclass's indexOf returning a negative value when the
        // object is absent.
        return indexOf(object) >= 0;
    }

    @NotNull
    public Iterator<E> iterator() {
        return new Itr();
    }

    @NotNull
    public ListIterator<E> listIterator() {
        return new ListItr(0);
    }

    @NotNull
    public ListIterator<E> listIterator(int location)
    {
        return new ListItr(location);
    }

    public void add(int location, E object)
    {
        throw new RuntimeException("Read only list.");
    }

    public boolean add(E object)
    {
        throw new RuntimeException("Read only list.");
    }

    public void clear() {
        throw new RuntimeException("Read only list.");
    }

    public boolean addAll(int location, Collection<? extends E> collection)
    {
        throw new RuntimeException("Read only list.");
    }

    @NotNull
    public E remove(int location)
    {
        throw new RuntimeException("Read only list.");
    }

    protected void removeRange(int start, int end)
    {
        throw new RuntimeException("Read only list.");
    }

    @NotNull
    public E set(int location, E object)
    {
        throw new RuntimeException("Read only list.");
    }

    public boolean addAll(Collection<? extends E> c)
    {
        throw new RuntimeException("Read only list.");
    }

    public boolean remove(Object object)
    {
        throw new RuntimeException("Read only list.");
    }

    public boolean removeAll(Collection<?> c)
    {
        throw new RuntimeException("Read only list.");
    }

    public boolean retainAll(Collection<?> c)
    {
        throw new RuntimeException("Read only list.");
    }

    /**
     * Subclasses override this with their live element count; the base value 0 makes an
     * un-overridden list appear empty.
     */
    protected int sizeReal()
    {
        return 0;
    }

    public void lockSize()
    {
        // Only the outermost lock samples the real size, so nested locks share one snapshot: lock
        // at size 4, data grows to 6, lock again, and size still reports 4 until both locks are
        // released.
        if( lockCounter < 1 )
        {
            lockedSize = sizeReal();
        }
        lockCounter++;
    }

    public void unlockSize()
    {
        // Unbalanced unlocks are rejected here rather than letting the counter go negative,
        // because a negative count would also make size fall back to sizeReal.
        if( lockCounter < 1 )
        {
            throw new RuntimeException("ROList size is not locked");
        }
        lockCounter--;
    }

    @Override
    final public int size()
    {
        // While locked this returns the snapshot even if the backing data has changed, and the
        // iterators below stop at this value.
        return lockCounter > 0 ? lockedSize : sizeReal();
    }

    private class Itr implements Iterator<E>
    {
        int cursor = 0;

        public boolean hasNext()
        {
            // Compares against size(), so while the size is locked, iteration covers exactly the
            // locked count of positions.
            return (cursor != size());
        }

        @NotNull
        public E next()
        {
            try
            {
                // The cursor advances before get runs, so a failed get still moves it one step
                // forward.
                E next = get(cursor++);
                return next;
            } catch (IndexOutOfBoundsException e) {
                // An out-of-range get is reported as NoSuchElementException, as the Iterator
                // contract expects.
                throw new NoSuchElementException();
            }
        }

        public void remove()
        {
            throw new RuntimeException("Read only list.");
        }
    }


    private class ListItr extends Itr implements ListIterator<E>
    {
        ListItr(int idx)
        {
            cursor = idx;
        }

        public boolean hasPrevious()
        {
            return cursor != 0;
        }

        @NotNull
        public E previous()
        {
            try {
                // The cursor is updated only after get succeeds, so a failed previous leaves the
                // position unchanged.
                int i = cursor - 1;
                E previous = get(i);
                cursor = i;
                return previous;
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        public int nextIndex()
        {
            return cursor;
        }

        public int previousIndex()
        {
            return cursor - 1;
        }

        public void set(E object)
        {
            throw new RuntimeException("Read only list.");
        }

        public void add(E object)
        {
            throw new RuntimeException("Read only list.");
        }
    }

}
