package tiny.lib.misc.utils;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Read ONLY simplified array wraper.
 * Reads go straight to the wrapped array, so changes made to the source array
 * are visible through {@code ROArray} immediately.
 */
public class ROArray<E> extends ROList<E> {

    private E[] list;

    /**
     * Main constructor. The instance {@code wrappedArray} stores and all
     * listing operation will be delegated to this wrapped array for get current
     * art of values while iterating.
     *
     * @param wrappedArray source of read only array
     */
    public ROArray(final E[] wrappedArray) {
        this.list = wrappedArray;
    }

    @Override
    @NotNull
    public E get(int i) {
        return list[i];
    }

    @Override
    protected int sizeReal() {
        return list.length;
    }

    @Override
    public int indexOf(Object object) {
        // Linear search over the wrapped array; a missing element gives -1.
        return Arrays.asList(list).indexOf(object);
    }

}
