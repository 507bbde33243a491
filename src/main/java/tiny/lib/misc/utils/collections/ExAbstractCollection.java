/*
 * Implements predicate, mapping, grouping, folding and joining operations, plus the standard
 * Collection mutators, using only the two abstract members size() and iterator(). Each traversal
 * first checks whether the object is also a RandomAccess List. If so, it reads by index up to a
 * size taken once before the loop; otherwise it walks the iterator. Methods that return a new
 * container create an ExArrayList or HashMap and pass it to the overload that fills a
 * caller-supplied collector. The removal methods need an iterator whose remove() works, and add()
 * always throws, so a subclass that can grow must override add().
 */
package tiny.lib.misc.utils.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ExAbstractCollection<E> implements IExCollection<E> {
    @Override
    public abstract int size();

    @Override
    @NotNull
    public abstract Iterator<E> iterator();

    @Override
    public boolean any(@NotNull Ops.Search<E> op) {
        // Index access is chosen only when both interfaces are present, which avoids creating an
        // iterator for array-backed lists. n is read once, so the loop bound stays fixed during
        // the scan. The same two-way split is repeated in every traversal below.
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                // any stops at the first true result, so op is not called on later elements; an
                // empty collection gives false.
                if (op.op(self.get(i)))
                    return true;
            }
        } else {
            for (E e : this) {
                if (op.op(e))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void each(@NotNull Ops.Op<E> op) {
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                op.op(self.get(i));
            }
        } else {
            for (E e : this) {
                op.op(e);
            }
        }
    }

    @Override
    @NotNull
    public <S> IExList<S> collect(@NotNull Ops.Map<E, S> op) {
        // Null results from op are added as they are, unlike findResults, which drops them.
        ExArrayList<S> result = new ExArrayList<>();
        collect(result, op);
        return result;
    }

    @Override
    public <S> void collect(@NotNull Collection<S> collector, @NotNull Ops.Map<E, S> op) {

        // One result is added per element, in traversal order; a collector that already holds
        // items keeps them, and a Set collector may end up with fewer entries than size().
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                collector.add(op.op(self.get(i)));
            }
        } else {
            for (E e : this) {
                collector.add(op.op(e));
            }
        }
    }

    @Override
    @NotNull
    public <S> Map<S, E> collectEntries(@NotNull Ops.Map<E, S> op) {
        HashMap<S, E> result = new HashMap<>();
        collectEntries(result, op);
        return result;
    }

    /* Генерирует словарь из проитерированной коллекции */
    @Override
    @NotNull
    public <S, M extends Map<S, E>> M collectEntries(@NotNull M collector, @NotNull Ops.Map<E, S> op) {

        // put replaces an existing mapping, so when two elements give the same key the later one
        // wins: for ["ab", "ac"] keyed by first character the map ends with 'a' -> "ac".
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E item = self.get(i);
                S map = op.op(item);
                collector.put(map, item);
            }
        } else {
            for (E item : this) {
                S map = op.op(item);
                collector.put(map, item);
            }
        }
        return collector;
    }

    @Override
    @NotNull
    public <S, M extends Map<S, IExList<E>>> M map(@NotNull M collector, @NotNull Ops.Map<E, S> op) {
        // Unlike groupBy, elements whose key is null are grouped too, provided the collector
        // accepts a null key, and each group is an ExLinkedList; for [1, 2, 3] keyed by oddness
        // the result is {true: [1, 3], false: [2]}.
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E item = self.get(i);
                S map = op.op(item);
                // The get-then-put lets a key the caller already mapped to a list keep its
                // contents and have new items appended; a key mapped to null gets a fresh list.
                IExList<E> list = collector.get(map);
                if (list == null) {
                    list = new ExLinkedList<>();
                    collector.put(map, list);
                }
                list.add(item);
            }
        } else {
            for (E item : this) {
                S map = op.op(item);
                IExList<E> list = collector.get(map);
                if (list == null) {
                    list = new ExLinkedList<>();
                    collector.put(map, list);
                }
                list.add(item);
            }
        }
        return collector;
    }

    @Override
    public int count(@NotNull Ops.Search<E> op) {
        // No early exit: every element is tested, so the result is between 0 and size().
        int counter = 0;

        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                if (op.op(self.get(i)))
                    ++counter;
            }
        } else {
            for (E e : this) {
                if (op.op(e))
                    ++counter;
            }
        }

        return counter;
    }


    @Override
    @Nullable
    public E find(@NotNull Ops.Search<E> op) {
        // Returns the first matching element or null when none match; a matching element that is
        // itself null also yields null, so the return value alone does not tell the two cases
        // apart.
        E item;

        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                item = self.get(i);
                if (op.op(item))
                    return item;
            }
        } else {
            Iterator<E> it = this.iterator();
            while (it.hasNext()) {
                item = it.next();
                if (op.op(item))
                    return item;
            }
        }

        return null;
    }

    @Override
    public void findAll(@NotNull Collection<E> collector, @NotNull Ops.Search<E> op) {
        // Matches are appended in traversal order, after anything the collector already holds.
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E item = self.get(i);
                if (op.op(item))
                    collector.add(item);
            }
        } else {
            for (E item : this) {
                if (op.op(item)) {
                    collector.add(item);
                }
            }
        }
    }

    @Override
    @NotNull
    public IExList<E> findAll(@NotNull Ops.Search<E> op) {
        ExArrayList<E> result = new ExArrayList<>();
        findAll(result, op);

        return result;
    }

    @Override
    public <S> S findResult(@NotNull Ops.Map<E, S> op) {
        // With a null default, the result is null when op gives null for every element.
        return findResult(null, op);
    }

    @Override
    public <S> S findResult(S defaultResult, @NotNull Ops.Map<E, S> op) {
        S result;

        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E item = self.get(i);
                // The first non-null result from op replaces the default and ends the loop: for
                // ["", "7", "9"] with an op that parses non-empty strings and returns null
                // otherwise, the result is 7 and "9" is never passed to op.
                if ((result = op.op(item)) != null) {
                    defaultResult = result;
                    break;
                }
            }
        } else {
            for (E item : this) {
                if ((result = op.op(item)) != null) {
                    defaultResult = result;
                    break;
                }
            }
        }
        return defaultResult;
    }

    @Override
    @NotNull
    public <S> IExList<S> findResults(@NotNull Ops.Map<E, S> op) {
        ExArrayList<S> results = new ExArrayList<>();
        findResults(results, op);
        return results;
    }

    @Override
    public <S> void findResults(@NotNull Collection<S> collector, @NotNull Ops.Map<E, S> op) {

        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E item = self.get(i);
                S result = op.op(item);
                // Null results are dropped, so the collector may receive fewer items than there
                // are elements.
                if (result != null) {
                    collector.add(result);
                }
            }
        } else {
            for (E item : this) {
                S result = op.op(item);
                if (result != null) {
                    collector.add(result);
                }
            }
        }
    }

    @Override
    @NotNull
    public <S> Map<S, IExList<E>> groupBy(@NotNull Ops.Map<E, S> op) {
        HashMap<S, IExList<E>> result = new HashMap<>();
        groupBy(result, op);
        return result;
    }

    @Override
    public <S> void groupBy(@NotNull Map<S, IExList<E>> collector, @NotNull Ops.Map<E, S> op) {
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E e = self.get(i);
                S result = op.op(e);
                // An element whose key is null is left out of every group.
                if (result != null) {
                    IExList<E> collection = collector.get(result);
                    if (collection == null) {
                        // A group list is created the first time its key appears; a list already
                        // in the collector under that key is appended to.
                        collection = new ExArrayList<>();
                        collector.put(result, collection);
                    }
                    collection.add(e);
                }
            }
        } else {
            for (E e : this) {
                S result = op.op(e);
                if (result != null) {
                    IExList<E> collection = collector.get(result);
                    if (collection == null) {
                        collection = new ExArrayList<>();
                        collector.put(result, collection);
                    }
                    collection.add(e);
                }
            }
        }
    }

    @Override
    public E inject(@NotNull Ops.Acc<E> op) {
        // Passing null as the initial value makes the first element the seed.
        return inject(null, op);
    }

    @Override
    public E inject(E initial, @NotNull Ops.Acc<E> op) {
        E result = initial;

        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                // With a null accumulator, element 0 becomes the accumulator and op starts at
                // element 1: summing [1, 2, 3] gives 1, then op(1, 2) = 3, then op(3, 3) = 6. A
                // single element is returned without calling op, and an empty collection returns
                // the initial value.
                if (i == 0 && result == null) {
                    result = self.get(i);
                    continue;
                }
                result = op.op(result, self.get(i));
            }
        } else {
            // first plays the role of i == 0 from the indexed branch.
            boolean first = true;
            for (E item : this) {
                if (first && result == null) {
                    result = item;
                    first = false;
                    continue;
                }
                result = op.op(result, item);
            }
        }

        return result;
    }

    @Override
    @NotNull
    public String join(@Nullable E initial, String del) {
        StringBuilder result = new StringBuilder();
        // A non-null initial is written first and followed by the delimiter: join("x", ",") over
        // [a, b] gives "x,a,b", join(null, ",") gives "a,b", and an empty collection gives "x" or
        // "".
        boolean fInitial = initial != null;
        if (fInitial)
            result.append(initial);
        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                if ((i > 0) || fInitial)
                    result.append(del);
                // String.valueOf writes a null element as "null".
                result.append(String.valueOf(self.get(i)));
            }
        } else {
            Iterator<E> it = this.iterator();
            // The first element is written outside the loop so the delimiter only falls between
            // items, plus the one after initial.
            if (it.hasNext()) {
                if (fInitial) {
                    result.append(del);
                }
                result.append(String.valueOf(it.next()));
            }
            while (it.hasNext()) {
                result.append(del).append(String.valueOf(it.next()));
            }
        }
        return result.toString();
    }

    @Override
    @NotNull
    public String join(String del) {
        return this.join(null, del);
    }

    @Override
    @NotNull
    public IExList<IExList<E>> split(@NotNull Ops.Search<E> op) {
        // The result always holds exactly two lists. Index 0 has the elements for which op is
        // false and index 1 those for which it is true, each kept in order: splitting [1, 2, 3, 4]
        // on "is even" gives [[1, 3], [2, 4]].
        ExArrayList<E> left = new ExArrayList<>();
        ExArrayList<E> right = new ExArrayList<>();

        if (this instanceof RandomAccess && this instanceof List) {
            List<E> self = (List<E>) this;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E item = self.get(i);
                if (op.op(item))
                    right.add(item);
                else
                    left.add(item);
            }
        } else {
            for (E item : this) {
                if (op.op(item))
                    right.add(item);
                else
                    left.add(item);
            }
        }

        ExArrayList<IExList<E>> result = new ExArrayList<>();
        result.add(left);
        result.add(right);

        return result;
    }

    /**
     * Descends recursively into any element that is itself Iterable and appends the non-Iterable
     * leaves in depth-first order: [1, [2, [3]], 4] becomes [1, 2, 3, 4]. The casts to Iterable<E>
     * are unchecked, so leaf types are not verified.
     */
    private void flattenIn(@NotNull Collection<E> flattened, Iterable<E> nested) {
        if (nested instanceof RandomAccess && nested instanceof List) {
            List<E> self = (List<E>) nested;
            int n = self.size();
            for (int i = 0; i < n; i++) {
                E sItem = self.get(i);
                if (sItem instanceof Iterable) {
                    flattenIn(flattened, (Iterable<E>) sItem);
                } else {
                    flattened.add(sItem);
                }
            }
        } else {
            for (E sItem : nested) {
                if (sItem instanceof Iterable) {
                    flattenIn(flattened, (Iterable<E>) sItem);
                } else {
                    flattened.add(sItem);
                }
            }
        }
    }

    @Override
    @NotNull
    public IExList<E> flatten() {
        ExArrayList<E> flattened = new ExArrayList<>();
        // this is the root of the recursion; an empty nested collection adds nothing.
        flattenIn(flattened, this);
        return flattened;
    }

    @Override
    public boolean add(E object) {
        // Because add always throws, addAll throws on the first element of any non-empty argument
        // unless a subclass overrides add.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(@NotNull Collection<? extends E> collection) {
        // Returns true if at least one add reports a change; an empty argument returns false
        // without calling add.
        boolean result = false;
        for (E e : collection) {
            if (this.add(e))
                result = true;
        }
        return result;
    }

    @Override
    public void clear() {
        // Removal goes through the iterator, and each remove() must follow a next(), which is why
        // next() is called even though its value is discarded.
        Iterator<E> it = this.iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @Override
    public boolean contains(@Nullable Object object) {
        Iterator<E> it = this.iterator();
        // null is matched with ==, and any other value with object.equals(element), so the
        // argument's equals decides the match.
        if (object != null) {
            while (it.hasNext()) {
                if (object.equals(it.next())) {
                    return true;
                }
            }
        } else {
            while (it.hasNext()) {
                if (it.next() == null) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean containsAll(@NotNull Collection<?> collection) {
        // An empty argument gives true. Each contains call is a full scan, so the cost grows with
        // the product of both sizes.
        for (Object object : collection) {
            if (!contains(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean remove(@Nullable Object object) {
        // Only the first equal element is removed, then the method returns.
        Iterator<?> it = this.iterator();
        if (object != null) {
            while (it.hasNext()) {
                if (object.equals(it.next())) {
                    it.remove();
                    return true;
                }
            }
        } else {
            while (it.hasNext()) {
                if (it.next() == null) {
                    it.remove();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean removeAll(@NotNull Collection<?> collection) {
        boolean result = false;
        // Every element found in the argument is removed, not just the first occurrence; the
        // result tells whether anything was removed.
        for (Iterator<?> it = this.iterator(); it.hasNext(); ) {
            if (collection.contains(it.next())) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean retainAll(@NotNull Collection<?> collection) {
        boolean result = false;

        // Removes every element the argument does not contain, judged by the argument's contains.
        for (Iterator<?> it = this.iterator(); it.hasNext(); ) {
            if (!collection.contains(it.next())) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    @NotNull
    public Object[] toArray() {

        // Exactly size() elements are read from the iterator, so the two must agree; an iterator
        // yielding fewer makes next() throw NoSuchElementException.
        int size = size();
        Iterator<?> it = this.iterator();
        Object[] content = new Object[size];
        for (int i = 0; i < size; i++) {
            content[i] = it.next();
        }

        return content;
    }

    @Override
    @NotNull
    public <T> T[] toArray(@NotNull T[] contents) {
        int size = size();
        int index = 0;

        // An array that is too short is replaced by a new one of the same runtime component type
        // and exact size, made by reflection; otherwise the given array is filled in place and
        // returned.
        if (size > contents.length) {
            Class<?> ct = contents.getClass().getComponentType();
            contents = (T[]) Array.newInstance(ct, size);
        }

        E entry;
        // The update clause stores each entry after it is read, so index ends equal to the element
        // count.
        for (Iterator<? extends E> i = this.iterator(); i.hasNext(); contents[index++] = (T) entry) {
            entry = i.next();
        }

        // As the Collection.toArray contract requires, the slot after the last element is set to
        // null when the array has room: with length 5 and 3 elements, index 3 becomes null and
        // index 4 is left as it was.
        if (index < contents.length) {
            contents[index] = null;
        }

        return contents;
    }

    /**
     * The superclass is Object, so this is the identity hash, which matches the identity equals
     * inherited here.
     */
    @Override
    public int hashCode() {
        //Overwrite in inheritors
        return super.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        // Only the class name and size are printed, never the elements, e.g. "...[]:(size = 3)".
        return String.format("%s[]:(size = %s)", this.getClass().getName(), size());
    }
}
