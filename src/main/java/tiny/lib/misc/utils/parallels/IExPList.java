/*
 * Joins the parallel, Ex and List interfaces into one list type.
 */
package tiny.lib.misc.utils.parallels;

import tiny.lib.misc.utils.collections.IExList;

public interface IExPList<E> extends IExPCollection<E>, IPList<E>, IExList<E> {
}
