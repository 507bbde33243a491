package tiny.lib.misc.utils.collections;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply findNext(). A null from it ends the iteration, so null elements cannot be
 * yielded.
 */
abstract public class FindNextIterator<E> implements Iterator<E> {

    @Nullable
    private E next;
    private boolean shouldLookup = true;

    @Nullable
    private E lookUpNext(boolean preLookUp) {

        // A hasNext() call leaves shouldLookup false, so the following next() returns the element
        // already fetched instead of skipping one.
        if (shouldLookup)
            next = findNext();
        // next() passes true here, so the call after it fetches again. Repeated hasNext() passes
        // false and never advances.
        shouldLookup = preLookUp;
        return next;
    }

    /**
     * Returns <tt>true</tt> if the iteration has more elements, that is, if
     * {@link #findNext()} yields a non-null element.
     *
     * @return <tt>true</tt> if the iterator has more elements.
     */
    @Override
    public boolean hasNext() {
        return lookUpNext(false) != null;
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration, or <tt>null</tt> if there is none.
     */
    @Override
    @Nullable
    public E next() {
        // Past the end this returns null instead of throwing NoSuchElementException.
        return lookUpNext(true);
    }

    /**
     * Not supported; this iterator is read only.
     *
     * @throws NoSuchMethodError always.
     */
    @Override
    public void remove() {
        throw new NoSuchMethodError("FindNextIterator is read only.");
    }

    @Nullable
    abstract protected E findNext();
}
