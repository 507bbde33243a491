/*
 * A plain LinkedList; the second constructor copies the collection's elements in its iteration
 * order.
 */
package tiny.lib.misc.compat.v9;

import java.util.Collection;
import java.util.LinkedList;

public class LinkedListCompat<E> extends LinkedList<E> {
    public LinkedListCompat() {
    }

    public LinkedListCompat(Collection<? extends E> c) {
        super(c);
    }
}
