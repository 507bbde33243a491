/*
 * A parallel collection that is also a List; collectParallel and findAllParallel return this type.
 */
package tiny.lib.misc.utils.parallels;

import java.util.List;

public interface IPList<E> extends IPCollection<E>, List<E> {
}
