package tiny.lib.misc.utils.collections;

import java.util.List;
import java.util.RandomAccess;

/** ExListWrapper over a list with fast indexed access. */
public class ExRandomAccessWrapper<T> extends ExListWrapper<T> implements RandomAccess {
    public ExRandomAccessWrapper(List<T> list) {
        super(list);
    }
}
