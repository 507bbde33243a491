/*
 * Adds the List methods to ExCollectionWrapper, forwarding each one to the wrapped list. Indices,
 * bounds checks and exceptions are therefore those of the wrapped list.
 */
package tiny.lib.misc.utils.collections;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/** The Ex operations over a list, which holds the items. */
public class ExListWrapper<T> extends ExCollectionWrapper<T> implements IExList<T> {
    /**
     * The same object as the superclass's target, held as a List so that index calls need no cast.
     * Size and iteration go through target and indexed access through list, so both must stay the
     * same object.
     */
    final List<T> list;

    public ExListWrapper(List<T> list) {
        super(list);
        this.list = list;
    }

    @Override
    public void add(int location, T object) {
        list.add(location, object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        return list.addAll(location, collection);
    }

    @Override
    public T get(int location) {
        return list.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return list.indexOf(object);
    }

    @Override
    public int lastIndexOf(Object object) {
        return list.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        // The iterators and subList are the wrapped list's own, so changes made through them write
        // into that list.
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return list.listIterator(location);
    }

    @Override
    public T remove(int location) {
        return list.remove(location);
    }

    @Override
    public T set(int location, T object) {
        return list.set(location, object);
    }

    @Override
    public List<T> subList(int start, int end) {
        return list.subList(start, end);
    }
}
