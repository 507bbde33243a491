/*
 * Joins the Ex operations and the List interface in one type.
 */
package tiny.lib.misc.utils.collections;

import java.util.List;

public interface IExList<E> extends IExCollection<E>, List<E> {
}
