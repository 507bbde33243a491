/*
 * Combines the parallel and Ex operations and adds a parallel collect that returns an IExPList.
 */
package tiny.lib.misc.utils.parallels;

import tiny.lib.misc.utils.collections.IExCollection;
import tiny.lib.misc.utils.collections.Ops;

public interface IExPCollection<E> extends IPCollection<E>, IExCollection<E> {
    <S> IExPList<S> collectParallelEx(Ops.Map<E, S> op);
}
