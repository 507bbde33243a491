/*
 * Wraps a collection, forwards every standard Collection method to it, and adds parallel forms of
 * each, collect, find and findAll. Each parallel call builds a fresh fixed executor sized by
 * mNumCores. CallableCollection turns every operand into a Callable, invokeAll runs them all and
 * waits, and checkResults rethrows a task's failure. The executor is shut down in a finally block
 * so its threads do not outlive the call. Workers write into shared containers (a synchronized
 * list or an AtomicReference), so the order of results follows completion and may differ from the
 * source order.
 */
package tiny.lib.misc.utils.parallels;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.utils.collections.Ops;

public class ExParallelCollection<E> implements Collection<E>, IPCollection<E> {

    private static final String TAG = "ExParallelCollection";
    /**
     * The wrapped collection is held by reference. Changes made through this wrapper reach the
     * source, and changes to the source show up here.
     */
    protected final Collection<E> operands;
    /**
     * Thread count handed to the executor factory. The constructor replaces zero or negative
     * requests, so it is always positive.
     */
    protected final int mNumCores;

    @NotNull
    static AbstractExecutorService createFixedExecutor(int ncores) {
        return Parallels.createFixedExecutor(ncores);
    }

    /**
     * invokeAll has already waited for every task, so each get returns at once. Futures are
     * checked in list order, so only the first failure in that order is reported. RuntimeException
     * and Error causes are rethrown unchanged. Checked causes, such as an InterruptedException
     * thrown by a Base operation, are wrapped in a RuntimeException.
     */
    private static <R> void checkResults(List<Future<R>> futures) throws InterruptedException {
        for (Future<R> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                Throwable c = e.getCause();
                if (c instanceof RuntimeException)
                    throw (RuntimeException) c;
                if (c instanceof Error)
                    throw (Error) c;
                throw new RuntimeException(c);
            }
        }
    }

    protected ExParallelCollection(Collection<E> src, int ncores) {

        // Default used for zero or negative counts: with 4 available processors this gives (4 + 1)
        // * 2 = 10 threads.
        if (ncores <= 0)
            ncores = (Runtime.getRuntime().availableProcessors() + 1) * 2;
        mNumCores = ncores;
        operands = src;
    }

    @Override
    public void eachParallel(@NotNull final Ops.Op<E> op) {

        // Starts as null so the finally block can tell whether the factory failed before an
        // executor existed.
        AbstractExecutorService executor = null;
        try {
            executor = createFixedExecutor(mNumCores);

            // invokeAll blocks until the task for every element has finished. If checkResults
            // throws, the shutdown on the next line is skipped, and the finally block shuts the
            // executor down instead. A second shutdown has no further effect.
            checkResults(executor.invokeAll(new CallableCollection<>(operands,
                    new Base<E, Void>() {
                        @Override
                        @Nullable
                        public Void op(E x) throws InterruptedException {
                            op.op(x);
                            // The operation has no result, so each task yields null.
                            return null;
                        }
                    })));
            executor.shutdown();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and only logs. The caller gets no exception, and some
            // elements may not have been processed.
            Thread.currentThread().interrupt();
            L.w(TAG, e);
        } finally {
            if (executor != null)
                try {
                    executor.shutdown();
                } catch (Throwable e) {
                    L.w(TAG, e);
                }
        }

    }

    /**
     * Worker threads add to result concurrently, so result must tolerate concurrent adds. Mapping
     * results that are null are dropped, so the result can hold fewer items than there are
     * operands.
     */
    protected <S> void collectParallel(@NotNull final Collection<S> result, @NotNull final Ops.Map<E, S> op) {
        AbstractExecutorService executor = null;

        try {
            executor = createFixedExecutor(mNumCores);

            checkResults(executor.invokeAll(
                    new CallableCollection<>(operands, new Base<E, S>() {
                        @Override
                        public S op(E x) throws InterruptedException {
                            S s = op.op(x);
                            if (s != null)
                                result.add(s);
                            return s;
                        }
                    })));
            executor.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            L.w(TAG, e);
        } finally {
            if (executor != null)
                try {
                    executor.shutdown();
                } catch (Throwable e) {
                    L.w(TAG, e);
                }
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <S> IPList<S> collectParallel(@NotNull final Ops.Map<E, S> op) {
        // A synchronized ArrayList backs the result because workers add to it from several
        // threads. Enhancing it with the same core count lets the caller chain further parallel
        // calls.
        final IPList<S> result = Parallels.enhance(
                (List<S>) Collections.synchronizedList(new ArrayList<S>()),
                mNumCores);
        collectParallel(result, op);
        return result;
    }

    /**
     * Tests every element and does not stop at the first match. If several elements match, the
     * last one stored wins, so which one is returned can change between runs. Returns null when
     * nothing matched or the wait was interrupted.
     */
    @Override
    public E findParallel(@NotNull final Ops.Search<E> op) {

        final AtomicReference<E> result = new AtomicReference<E>();
        AbstractExecutorService executor = null;

        try {
            executor = createFixedExecutor(mNumCores);
            checkResults(executor.invokeAll(
                    new CallableCollection<>(operands, new Base<E, Boolean>() {
                        @NotNull
                        @Override
                        public Boolean op(E x) throws InterruptedException {

                            if (op.op(x)) {
                                // The AtomicReference makes a worker's write visible to the caller
                                // thread that reads it after invokeAll returns.
                                result.set(x);
                                return true;
                            } else
                                return false;
                        }
                    })));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            L.w(TAG, e);
        } finally {
            if (executor != null)
                try {
                    executor.shutdown();
                } catch (Throwable e) {
                    L.w(TAG, e);
                }
        }
        return result.get();
    }

    @Override
    @NotNull
    public IPList<E> findAllParallel(@NotNull final Ops.Search<E> op) {
        // Same construction as collectParallel: a synchronized list, enhanced for parallel use,
        // filled by the overload below.
        final IPList<E> result = Parallels.enhance(
                Collections.<E>synchronizedList(new ArrayList<E>()),
                mNumCores);
        findAllParallel(result, op);
        return result;
    }

    /**
     * Adds each matching element to result from worker threads, so result must accept concurrent
     * adds. Elements are not deduplicated, and their order follows completion.
     */
    public void findAllParallel(@NotNull final Collection<E> result, @NotNull final Ops.Search<E> op) {
        AbstractExecutorService executor = null;
        try {
            executor = createFixedExecutor(mNumCores);
            checkResults(executor.invokeAll(
                    new CallableCollection<>(operands, new Base<E, Boolean>() {
                        @NotNull
                        @Override
                        public Boolean op(E x) throws InterruptedException {
                            if (op.op(x)) {
                                result.add(x);
                                return true;
                            } else
                                return false;
                        }
                    })));

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            L.w(TAG, e);
        } finally {
            if (executor != null)
                try {
                    executor.shutdown();
                } catch (Throwable e) {
                    L.w(TAG, e);
                }
        }
    }

    @Override
    public int hashCode() {
        // The hash of the wrapped collection, so the wrapper hashes like its source.
        return operands.hashCode();
    }

    @Override
    public int size() {
        return operands.size();
    }

    @Override
    public boolean add(E object) {
        return operands.add(object);
    }

    @Override
    public boolean addAll(@NotNull Collection<? extends E> collection) {
        return operands.addAll(collection);
    }

    @Override
    public void clear() {
        operands.clear();
    }

    @Override
    public boolean contains(Object object) {
        return operands.contains(object);
    }

    @Override
    public boolean containsAll(@NotNull Collection<?> collection) {
        return operands.containsAll(collection);
    }

    @Override
    public boolean equals(Object object) {
        // Any Collection argument, a List included, is compared through the wrapped collection's
        // equals. Any other argument falls back to identity.
        return (object instanceof List) || (object instanceof Collection) ? operands.equals(object) : super.equals(object);
    }

    @Override
    public boolean isEmpty() {
        return operands.isEmpty();
    }

    @Override
    public boolean remove(Object object) {
        return operands.remove(object);
    }

    @Override
    public boolean removeAll(@NotNull Collection<?> collection) {
        return operands.removeAll(collection);
    }

    @Override
    public boolean retainAll(@NotNull Collection<?> collection) {
        return operands.retainAll(collection);
    }

    @NotNull
    @Override
    public Object[] toArray() {
        return operands.toArray();
    }

    @NotNull
    @Override
    public <T> T[] toArray(@NotNull T[] array) {
        return operands.toArray(array);
    }

    @NotNull
    @Override
    public Iterator<E> iterator() {
        // Returns the source's own iterator, so remove through it changes the wrapped collection.
        return operands.iterator();
    }


    /**
     * Per-element operation that may throw InterruptedException, so that a Callable can pass the
     * exception through call.
     */
    interface Base<T, R> {
        @Nullable
        public R op(T e) throws InterruptedException;
    }

    /**
     * Binds one operand to the shared operation, so that the executor can run that element as its
     * own Callable.
     */
    private class CallableTask<T, R> implements Callable<R> {

        private Base<T, R> operation;
        private T operand;

        public CallableTask(Base<T, R> op, T operand) {
            operation = op;
            this.operand = operand;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        @Override
        public R call() throws Exception {
            return operation.op(operand);
        }


    }

    /**
     * A lazy view that wraps each operand in a CallableTask only when invokeAll iterates it. Its
     * size mirrors the wrapped collection, and no list of tasks is built up front.
     */
    private class CallableCollection<T, R> extends AbstractCollection<Callable<R>> {

        private Collection<T> operands;
        private Base<T, R> operation;

        protected CallableCollection(Collection<T> operands, Base<T, R> operation) {
            super();
            this.operands = operands;
            this.operation = operation;
        }

        @Override
        public int size() {
            return operands.size();
        }

        @NotNull
        @Override
        public Iterator<Callable<R>> iterator() {
            return new CallableIterator(operands.iterator());
        }

        /**
         * Maps each source element to a task as it is reached. remove is forwarded to the source
         * iterator, so it deletes the operand itself.
         */
        private class CallableIterator implements Iterator<Callable<R>> {
            Iterator<T> mIterator;

            public CallableIterator(Iterator<T> iterator) {
                mIterator = iterator;
            }

            @NotNull
            private Callable<R> newCallable(T item) {
                return new CallableTask<>(operation, item);
            }

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @NotNull
            @Override
            public Callable<R> next() {
                return newCallable(mIterator.next());
            }

            @Override
            public void remove() {
                mIterator.remove();
            }
        }
    }
}
