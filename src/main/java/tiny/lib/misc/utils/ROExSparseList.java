/*
 * Exposes an ExSparseArray as a read-only ROList addressed by position: get maps to valueAt, size
 * comes from the array's size, and indexOf delegates to indexOfValue.
 */
package tiny.lib.misc.utils;

import org.jetbrains.annotations.NotNull;

public class ROExSparseList<E> extends ROList<E>
{

    private ExSparseArray<E> list;

    public ROExSparseList(ExSparseArray<E> wrappedList)
    {
        list = wrappedList;
    }

    @NotNull
    public E get(int k)
    {
        return list.valueAt(k);
    }

    @Override
    protected int sizeReal()
    {
        return list.size();
    }

    @Override
    public int indexOf(Object object)
    {
        return list.indexOfValue((E)object);
    }
}
