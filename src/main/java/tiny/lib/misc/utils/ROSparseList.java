/*
 * Presents an Android SparseArray as a read-only ROList in ascending key order. get(k) is
 * valueAt(k) and size is the array size. indexOf uses indexOfValue, which compares values with ==
 * rather than equals.
 */
package tiny.lib.misc.utils;

import android.util.SparseArray;

import org.jetbrains.annotations.NotNull;

public class ROSparseList<E> extends ROList<E>
{

    private SparseArray<E> list;

    public ROSparseList(SparseArray<E> wrappedList)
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
