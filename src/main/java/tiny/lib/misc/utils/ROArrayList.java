package tiny.lib.misc.utils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Read ONLY simplified list wraper. Reads go straight to the wrapped list,
 * so changes made to the source list are visible through
 * {@code ROArrayList} immediately.
 */
public class ROArrayList<E> extends ROList<E> {
    private List<E> list;

    /**
     * Main constructor. The instance {@code wrappedList} stores and all
     * listing operation will be delegated to this wrapped list for get current
     * art of values while iterating.
     *
     * @param wrappedList source of read only {@link List}
     */
    public ROArrayList(final List<E> wrappedList) {
        this.list = wrappedList;
    }

    @Override
    @NotNull
    public E get(int i) {
        // Index bounds are checked by the wrapped list, which throws for out-of-range values.
        return list.get(i);
    }

    @Override
    protected int sizeReal() {
        return list.size();
    }

    @Override
    public int indexOf(Object object) {
        // Lookup uses equals() and returns -1 when the element is absent.
        return list.indexOf(object);
    }

}
