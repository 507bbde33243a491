/*
 * Declares query and transform operations that take an Ops callback: Search predicates, Op
 * actions, Map projections and Acc folds. Several come in pairs where one form returns a new
 * IExList or Map and the other fills a collector the caller passes in. map and groupBy gather
 * items into lists keyed by the projected value.
 */
package tiny.lib.misc.utils.collections;

import java.util.Collection;
import java.util.Map;

/** A collection with search, map, group and fold operations over its items. */
public interface IExCollection<E> extends Collection<E> {
    boolean any(Ops.Search<E> op);

    void each(Ops.Op<E> op);

    <S> IExList<S> collect(Ops.Map<E, S> op);

    <S> void collect(Collection<S> collector, Ops.Map<E, S> op);

    <S> Map<S, E> collectEntries(Ops.Map<E, S> op);

    <S, M extends Map<S, E>> M collectEntries(M collector, Ops.Map<E, S> op);

    <S, M extends Map<S, IExList<E>>> M map(M collector, Ops.Map<E, S> op);

    int count(Ops.Search<E> op);

    E find(Ops.Search<E> op);

    IExList<E> findAll(Ops.Search<E> op);

    void findAll(Collection<E> collector, Ops.Search<E> op);

    <S> S findResult(Ops.Map<E, S> op);

    <S> S findResult(S defaultResult, Ops.Map<E, S> op);

    <S> IExList<S> findResults(Ops.Map<E, S> op);

    <S> void findResults(Collection<S> collector, Ops.Map<E, S> op);

    <S> Map<S, IExList<E>> groupBy(Ops.Map<E, S> op);

    <S> void groupBy(Map<S, IExList<E>> collector, Ops.Map<E, S> op);

    E inject(Ops.Acc<E> op);

    E inject(E initial, Ops.Acc<E> op);

    String join(String del);

    String join(E initial, String del);

    IExList<IExList<E>> split(Ops.Search<E> op);

    IExList<E> flatten();
}
