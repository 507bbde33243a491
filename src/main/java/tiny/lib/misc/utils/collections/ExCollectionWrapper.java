/*
 * Forwards size, iteration and add to the wrapped collection, so the Ex operations inherited from
 * ExAbstractCollection read and change that collection.
 */
package tiny.lib.misc.utils.collections;

import java.util.Collection;
import java.util.Iterator;

/** The Ex operations over a collection, which holds the items. */
public class ExCollectionWrapper<T> extends ExAbstractCollection<T> {
    /**
     * The reference is stored, not copied, so changes through either the wrapper or the original
     * show in both.
     */
    final Collection<T> target;

    public ExCollectionWrapper(Collection<T> target) {
        this.target = target;
    }

    @Override
    public int size() {
        return target.size();
    }

    @Override
    public Iterator<T> iterator() {
        return target.iterator();
    }

    @Override
    public boolean add(T object) {
        return target.add(object);
    }
}
