/*
 * Provides an ArrayList that also offers the extended IExList operations, keeping ArrayList's
 * storage and standard List behaviour. Each extended method forwards to mWrapper, a wrapper that
 * ExCollections.enhance builds over this same list, so those operations work on the list's current
 * contents. The wrapper must be bound to the instance it serves, which is why clone rebuilds it.
 */
package tiny.lib.misc.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExArrayList<E> extends ArrayList<E> implements IExList<E> {
    /**
     * The static type of this is a List, so the enhance(List) overload is chosen at compile time.
     * Because ArrayList implements RandomAccess, the result is an ExRandomAccessWrapper. The
     * initializer runs after the ArrayList constructor.
     */
    private IExCollection<E> mWrapper = ExCollections.enhance(this);

    @SuppressWarnings("unused")
    public ExArrayList() {
    }

    @SuppressWarnings("unused")
    public ExArrayList(@NotNull Collection<? extends E> collection) {
        super(collection);
    }

    @SuppressWarnings("unused")
    public ExArrayList(int capacity) {
        super(capacity);
    }

    // The hash is the parent's, by content, so that it agrees with the inherited equals.
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        // Replaces ArrayList's element listing with just the class name and element count.
        return String.format("%s[]:(size = %s)", this.getClass().getName(), size());
    }

    @Override
    public Object clone() {
        // super.clone is shallow and copies the field that points at the original's wrapper. Left
        // as is, the copy's extended operations would act on the original list, so the next line
        // binds a new wrapper to the copy.
        @SuppressWarnings("unchecked")
        ExArrayList<E> copy = (ExArrayList<E>) super.clone();
        copy.mWrapper = ExCollections.enhance(copy);
        return copy;
    }

    @Override
    public boolean any(Ops.Search<E> op) {
        // Every extended method from here down forwards in one line to mWrapper, so their
        // behaviour is defined by the wrapper.
        return mWrapper.any(op);
    }

    @Override
    public void each(Ops.Op<E> op) {
        mWrapper.each(op);
    }

    @Override
    public <S> IExList<S> collect(Ops.Map<E, S> op) {
        return mWrapper.collect(op);
    }

    @Override
    public <S> void collect(Collection<S> collector, Ops.Map<E, S> op) {
        mWrapper.collect(collector, op);
    }

    @Override
    public <S> Map<S, E> collectEntries(Ops.Map<E, S> op) {
        return mWrapper.collectEntries(op);
    }

    @Override
    public <S, M extends Map<S, IExList<E>>> M map(M collector, Ops.Map<E, S> op) {
        return mWrapper.map(collector, op);
    }

    @Override
    public <S, M extends Map<S, E>> M collectEntries(M collector, Ops.Map<E, S> op) {
        return mWrapper.collectEntries(collector, op);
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
    public void findAll(Collection<E> collector, Ops.Search<E> op) {
        mWrapper.findAll(collector, op);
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
    public <S> void groupBy(Map<S, IExList<E>> collector, Ops.Map<E, S> op) {
        mWrapper.groupBy(collector, op);
    }

    @Override
    public E inject(Ops.Acc<E> op) {
        return mWrapper.inject(op);
    }

    @Override
    public E inject(E initial, Ops.Acc<E> op) {
        return mWrapper.inject(initial, op);
    }

    @Override
    public String join(String del) {
        return mWrapper.join(del);
    }

    @Override
    public String join(E initial, String del) {
        return mWrapper.join(initial, del);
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
