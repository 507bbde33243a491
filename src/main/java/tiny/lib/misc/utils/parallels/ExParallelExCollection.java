/*
 * Parallel wrapper for sources that are IExCollection. The parallel methods use the inherited
 * executor machinery, while every sequential query (any, each, collect, find, groupBy, inject,
 * join, split, flatten and their overloads) is passed straight to the source's own implementation.
 * Both collectParallel and collectParallelEx fill a list that is enhanced twice:
 * ExCollections.enhance adds the sequential queries and Parallels.enhance adds the parallel ones.
 * A synchronized ArrayList backs that list so worker threads can add to it at the same time.
 */
package tiny.lib.misc.utils.parallels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import tiny.lib.misc.utils.collections.ExCollections;
import tiny.lib.misc.utils.collections.IExCollection;
import tiny.lib.misc.utils.collections.IExList;
import tiny.lib.misc.utils.collections.Ops;

public class ExParallelExCollection<E> extends ExParallelCollection<E> implements IExPCollection<E> {

    /**
     * The same object as the inherited operands, kept with its richer type so that sequential
     * queries can be forwarded without a cast.
     */
    private IExCollection<E> mSource;

    protected ExParallelExCollection(IExCollection<E> src, int ncores) {
        super(src, ncores);
        mSource = src;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <S> IPList<S> collectParallel(@NotNull final Ops.Map<E, S> op) {
        // Builds the richer IExPList even though the declared return type is IPList.
        // collectParallelEx returns the same kind of list under its full type.
        final IExPList<S> result = Parallels.enhance(
                ExCollections.enhance((List<S>) Collections.synchronizedList(new ArrayList<S>())),
                mNumCores);
        // Uses the inherited overload that fills a given collection, so mapping results that are
        // null are dropped here too.
        collectParallel(result, op);

        return result;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <S> IExPList<S> collectParallelEx(@NotNull final Ops.Map<E, S> op) {
        final IExPList<S> result = Parallels.enhance(
                ExCollections.enhance((List<S>) Collections.synchronizedList(new ArrayList<S>())),
                mNumCores);
        collectParallel(result, op);
        return result;
    }

    @Override
    public boolean any(Ops.Search<E> op) {
        // Sequential queries bypass the executor entirely and run as the source implements them.
        return mSource.any(op);
    }

    @Override
    public void each(Ops.Op<E> op) {
        mSource.each(op);
    }

    @Override
    public <S> IExList<S> collect(Ops.Map<E, S> op) {
        return mSource.collect(op);
    }

    @Override
    public <S> void collect(Collection<S> result, Ops.Map<E, S> op) {
        mSource.collect(result, op);
    }

    @Override
    public <S> Map<S, E> collectEntries(Ops.Map<E, S> op) {
        return mSource.collectEntries(op);
    }

    @Override
    public <S, M extends Map<S, IExList<E>>> M map(M source, Ops.Map<E, S> op) {
        // The caller's map is handed to the source, which fills it and returns it.
        return mSource.map(source, op);
    }

    @Override
    public <S, M extends Map<S, E>> M collectEntries(M collect, Ops.Map<E, S> op) {
        return mSource.collectEntries(collect, op);
    }

    @Override
    public int count(Ops.Search<E> op) {
        return mSource.count(op);
    }

    @Override
    public E find(Ops.Search<E> op) {
        return mSource.find(op);
    }

    @Override
    public IExList<E> findAll(Ops.Search<E> op) {
        return mSource.findAll(op);
    }

    @Override
    public void findAll(Collection<E> result, Ops.Search<E> op) {
        mSource.findAll(result, op);
    }

    @Override
    public <S> S findResult(Ops.Map<E, S> op) {
        return mSource.findResult(op);
    }

    @Override
    public <S> S findResult(S defaultResult, Ops.Map<E, S> op) {
        return mSource.findResult(defaultResult, op);
    }

    @Override
    public <S> IExList<S> findResults(Ops.Map<E, S> op) {
        return mSource.findResults(op);
    }

    @Override
    public <S> void findResults(Collection<S> result, Ops.Map<E, S> op) {
        mSource.findResults(result, op);
    }

    @Override
    public <S> Map<S, IExList<E>> groupBy(Ops.Map<E, S> op) {
        return mSource.groupBy(op);
    }

    @Override
    public <S> void groupBy(Map<S, IExList<E>> result, Ops.Map<E, S> op) {
        mSource.groupBy(result, op);
    }

    @Override
    public E inject(Ops.Acc<E> op) {
        return mSource.inject(op);
    }

    @Override
    public E inject(E mem, Ops.Acc<E> op) {
        return mSource.inject(mem, op);
    }

    @Override
    public String join(String delim) {
        return mSource.join(delim);
    }

    @Override
    public String join(E first, String delim) {
        return mSource.join(first, delim);
    }

    @Override
    public IExList<IExList<E>> split(Ops.Search<E> op) {
        return mSource.split(op);
    }

    @Override
    public IExList<E> flatten() {
        return mSource.flatten();
    }
}
