/*
 * Adds the index-based List operations to the parallel collection wrapper by forwarding each of
 * them to the wrapped list, so positions, insertions and replacements act on the source directly.
 */
package tiny.lib.misc.utils.parallels;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * A proxy that wraps {@link java.util.List} and adds parallel execution extensions.
 */
public class ExParallelList<E> extends ExParallelCollection<E> implements IPList<E> {

    /**
     * The same list object as the inherited operands, kept with its List type for index-based
     * calls.
     */
    private final List<E> mSource;

    protected ExParallelList(List<E> src, int ncores) {
        super(src, ncores);
        mSource = src;
    }


    @Override
    public void add(int location, E object) {
        mSource.add(location, object);
    }

    @Override
    public boolean addAll(int location, @NotNull Collection<? extends E> collection) {
        return mSource.addAll(location, collection);
    }

    @NotNull
    @Override
    public E get(int location) {
        return mSource.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return mSource.indexOf(object);
    }

    @Override
    public int lastIndexOf(Object object) {
        return mSource.lastIndexOf(object);
    }

    @NotNull
    @Override
    public ListIterator<E> listIterator() {
        return mSource.listIterator();
    }

    @NotNull
    @Override
    public ListIterator<E> listIterator(int location) {
        return mSource.listIterator(location);
    }

    @Override
    public E remove(int location) {
        return mSource.remove(location);
    }

    @Override
    public E set(int location, E object) {
        return mSource.set(location, object);
    }

    @Override
    public int size() {
        // Asks the same source list as the inherited size.
        return mSource.size();
    }

    @NotNull
    @Override
    public List<E> subList(int start, int end) {
        // Returns the source's own view, not a wrapped one. The sublist has no parallel methods,
        // and changes made through it reach the source.
        return mSource.subList(start, end);
    }
}
