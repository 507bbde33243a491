package tiny.lib.misc.utils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Read ONLY simplified list wraper with refusing change of source list
 * while iterating, this is more slowly then {@link ROArrayList}.
 * 
 * @see ROArrayList
 */
public class ROArrayListChangesFrigidity<E> extends ROListChangesFrigidity<E> {
    
    /**
     * The list is stored by reference, not copied. ObservableHelper.invokeChanged wraps its live
     * listener list in this class.
     */
    private List<E> list;

    /**
     * Main constructor. The instance {@code wrappedList} stores and all 
     * listing operation will be delegated to this wrapped list for get current 
     * art of values while iterating.
     * 
     * @param wrappedList source of read only {@link List}
     */
    public ROArrayListChangesFrigidity(final List<E> wrappedList) {
        this.list = wrappedList;
    }

    @Override
    @NotNull
    public E get(final int i) {
        return list.get(i);
    }

    @Override
    protected int sizeReal() {
        return list.size();
    }

    @Override
    public int indexOf(final Object object) {
        return list.indexOf(object);
    }

}
