/*
 * Forwards to Collections.newSetFromMap, so the set is backed by the given map, which must be
 * empty.
 */
package tiny.lib.misc.compat.v9;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CollectionsCompat {
    public static <E> Set<E> newSetFromMap(Map<E, Boolean> map) {
        return Collections.newSetFromMap(map);
    }
}
