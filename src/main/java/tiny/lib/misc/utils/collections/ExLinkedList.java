/*
 * A linked list whose extra query operations (any, each, collect, find, groupBy, inject, join,
 * split, flatten and their overloads) are all forwarded to one helper that ExCollections.enhance
 * builds over this same list. Because the helper is given the list itself, each query works on the
 * list's contents at the moment of the call. The plain list behaviour comes from LinkedListCompat,
 * and toString is overridden to report only the class name and the size.
 */
package tiny.lib.misc.utils.collections;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import tiny.lib.misc.compat.v9.LinkedListCompat;

public class ExLinkedList<E> extends LinkedListCompat<E> implements IExList<E> {
    /**
     * Built once per instance from this list. Field initializers run after the superclass
     * constructor, so in the copying constructor the elements of src are already in the list when
     * enhance receives it.
     */
    private IExCollection<E> mWrapper = ExCollections.enhance(this);

    @SuppressWarnings("unused")
    public ExLinkedList() {
    }

    /**
     * Copies the elements of src through the superclass constructor, in src's iteration order.
     */
    public ExLinkedList(Collection<? extends E> src) {
        super(src);
    }

    @NotNull
    @Override
    public String toString() {
        // Prints the size, not the elements: a three-element list gives
        // "tiny.lib.misc.utils.collections.ExLinkedList[]:(size = 3)". A subclass prints its own
        // name, because getClass is used.
        return String.format("%s[]:(size = %s)", getClass().getName(), size());
    }

    @Override
    public boolean any(Ops.Search<E> cond) {
        return mWrapper.any(cond);
    }

    @Override
    public void each(Ops.Op<E> op) {
        mWrapper.each(op);
    }

    @Override
    public <S> IExList<S> collect(Ops.Map<E, S> op) {
        // Returns a new list of mapped values made by the helper; this list is left unchanged.
        return mWrapper.collect(op);
    }

    @Override
    public <S> void collect(Collection<S> result, Ops.Map<E, S> op) {
        mWrapper.collect(result, op);
    }

    @Override
    public <S> Map<S, E> collectEntries(Ops.Map<E, S> op) {
        return mWrapper.collectEntries(op);
    }

    @Override
    public <S, M extends Map<S, E>> M collectEntries(M collect, Ops.Map<E, S> op) {
        return mWrapper.collectEntries(collect, op);
    }

    @Override
    public <S, M extends Map<S, IExList<E>>> M map(M source, Ops.Map<E, S> op) {
        return mWrapper.map(source, op);
    }

    @Override
    public int count(Ops.Search<E> op) {
        return mWrapper.count(op);
    }

    @Override
    public E find(Ops.Search<E> op) {
        return mWrapper.find(op);
    }

    @Override
    public IExList<E> findAll(Ops.Search<E> op) {
        return mWrapper.findAll(op);
    }

    @Override
    public void findAll(Collection<E> result, Ops.Search<E> op) {
        mWrapper.findAll(result, op);
    }

    @Override
    public <S> S findResult(Ops.Map<E, S> op) {
        return mWrapper.findResult(op);
    }

    @Override
    public <S> S findResult(S defaultResult, Ops.Map<E, S> op) {
        return mWrapper.findResult(defaultResult, op);
    }

    @Override
    public <S> IExList<S> findResults(Ops.Map<E, S> op) {
        return mWrapper.findResults(op);
    }

    @Override
    public <S> void findResults(Collection<S> result, Ops.Map<E, S> op) {
        mWrapper.findResults(result, op);
    }

    @Override
    public <S> Map<S, IExList<E>> groupBy(Ops.Map<E, S> op) {
        return mWrapper.groupBy(op);
    }

    @Override
    public <S> void groupBy(Map<S, IExList<E>> result, Ops.Map<E, S> op) {
        mWrapper.groupBy(result, op);
    }

    @Override
    public E inject(Ops.Acc<E> op) {
        return mWrapper.inject(op);
    }

    @Override
    public E inject(E mem, Ops.Acc<E> op) {
        return mWrapper.inject(mem, op);
    }

    @Override
    public String join(String delim) {
        return mWrapper.join(delim);
    }

    @Override
    public String join(E first, String delim) {
        return mWrapper.join(first, delim);
    }

    @Override
    public IExList<IExList<E>> split(Ops.Search<E> op) {
        return mWrapper.split(op);
    }

    @Override
    public IExList<E> flatten() {
        return mWrapper.flatten();
    }
}
