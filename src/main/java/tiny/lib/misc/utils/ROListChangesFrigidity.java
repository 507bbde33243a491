/*
 * Read-only list base whose iterators tolerate the backing data shrinking during iteration instead
 * of failing. hasNext bounds the cursor by both the possibly locked size and the live size. next
 * and previous return null rather than throwing when get reports an out-of-range index. Data
 * access still comes from subclasses through get, indexOf and sizeReal.
 */
package tiny.lib.misc.utils;

import java.util.Iterator;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ROListChangesFrigidity<E> extends ROList<E>
{
    private class Itr implements Iterator<E>
    {
        int cursor = 0;

        public boolean hasNext()
        {
            // Taking the minimum stops early when the data shrinks under a size lock: with 5
            // locked and 3 real, hasNext turns false once the cursor reaches 3.
            return (cursor < Math.min(size(), sizeReal()));
        }

        @Nullable
        public E next()
        {
            E next = null;
            try {
                // The cursor increments even when get throws, so a null result still consumes one
                // position.
                next = get(cursor++);
            } catch (IndexOutOfBoundsException e) {}
            return next;
        }

        public void remove()
        {
            throw new RuntimeException("Read only list.");
        }
    }

    private class ListItr extends Itr implements ListIterator<E>
    {
        ListItr(int index)
        {
            cursor = index;
        }

        public boolean hasPrevious()
        {
            return cursor != 0;
        }

        @Nullable
        public E previous()
        {
            E previous = null;
            try {
                int i = cursor - 1;
                // The cursor steps back only when get succeeds; on an out-of-range index it stays
                // put and null is returned.
                previous = get(i);
                cursor = i;
            } catch (IndexOutOfBoundsException e) {}
            return previous;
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


    @NotNull
    public Iterator<E> iterator()
    {
        return new Itr();
    }

    @NotNull
    public ListIterator<E> listIterator()
    {
        return new ListItr(0);
    }

    @NotNull
    public ListIterator<E> listIterator(int location)
    {
        return new ListItr(location);
    }

}
