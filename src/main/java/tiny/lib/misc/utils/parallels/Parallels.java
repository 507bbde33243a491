/*
 * Wraps collections and lists in parallel-capable views and runs batches of Runnables on a
 * temporary fixed thread pool. Each enhance overload is chosen at compile time by the argument's
 * static type, and the forms without a count pass defNumCores. doParallel builds a fresh pool per
 * call and hands it every task through RunnableCallsList, which turns each Runnable into a
 * Callable only as invokeAll iterates. It then waits for all tasks and shuts the pool down.
 */
package tiny.lib.misc.utils.parallels;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.utils.collections.IExCollection;
import tiny.lib.misc.utils.collections.IExList;

public class Parallels {

    private final static String TAG = "Parallels";

    /**
     * Default pool size is twice the processor count plus one, so 4 processors give 9 threads.
     */
    final static int defNumCores = Runtime.getRuntime().availableProcessors() * 2 + 1;

    @NotNull
    public static <T> IPCollection<T> enhance(Collection<T> coll, int numCores) {
        return new ExParallelCollection<T>(coll, numCores);
    }

    @NotNull
    public static <T> IExPCollection<T> enhance(IExCollection<T> coll, int numCores) {
        return new ExParallelExCollection<T>(coll, numCores);
    }

    @NotNull
    public static <T> IPList<T> enhance(List<T> coll, int numCores) {
        return new ExParallelList<T>(coll, numCores);
    }

    @NotNull
    public static <T> IExPList<T> enhance(IExList<T> coll, int numCores) {
        return new ExParallelExList<T>(coll, numCores);
    }

    @NotNull
    public static <T> IPCollection<T> enhance(Collection<T> coll) {
        return enhance(coll, defNumCores);
    }

    @NotNull
    public static <T> IExPCollection<T> enhance(IExCollection<T> coll) {
        return enhance(coll, defNumCores);
    }

    @NotNull
    public static <T> IPList<T> enhance(List<T> coll) {
        return enhance(coll, defNumCores);
    }

    @NotNull
    public static <T> IExPList<T> enhance(IExList<T> coll) {
        return enhance(coll, defNumCores);
    }

    /**
     * newFixedThreadPool returns a ThreadPoolExecutor, which extends AbstractExecutorService, so
     * the cast holds; a numCores below 1 makes it throw IllegalArgumentException.
     */
    @NotNull
    static AbstractExecutorService createFixedExecutor(int numCores) {
        return (AbstractExecutorService) Executors.newFixedThreadPool(numCores);
    }

    /**
     * Runs oper and every extra runnable concurrently and blocks until all finish; a null oper
     * returns at once without running the others.
     */
    public static void doParallel(int numCores, @Nullable Runnable oper, Runnable... runables) {
        if (null == oper) {
            return;
        }
        AbstractExecutorService exec = null;
        try {
            ArrayList<Runnable> runnables = new ArrayList<Runnable>();
            runnables.add(oper);
            runnables.addAll(Arrays.asList(runables));
            exec = createFixedExecutor(numCores);
            // invokeAll waits for every task; a task's exception stays inside its unread Future,
            // so it does not reach the caller.
            exec.invokeAll(new RunnableCallsList(runnables));
            exec.shutdown();
        } catch (InterruptedException e) {
            L.w(TAG, e);
        } finally {
            // Shutting down in finally releases the pool's threads even when invokeAll is
            // interrupted or another exception escapes.
            try {
                if (exec != null) {
                    exec.shutdown();
                }
            } catch (Throwable ignored) {
                L.w(TAG, ignored);
            }
        }
    }

    /**
     * Read-only view that adapts the runnable list to the Callable collection invokeAll needs;
     * size and iteration follow the backing list.
     */
    private static class RunnableCallsList extends AbstractCollection<Callable<Void>> {

        private List<Runnable> operands;

        protected RunnableCallsList(List<Runnable> operands) {
            this.operands = operands;
        }

        @Override
        public int size() {
            return operands.size();
        }

        @NotNull
        @Override
        @SuppressWarnings("NullableProblems")
        public CallableIterator iterator() {
            return new CallableIterator(operands.iterator());
        }

        private class CallableIterator implements Iterator<Callable<Void>> {

            Iterator<Runnable> mIterator;

            public CallableIterator(Iterator<Runnable> iterator) {
                mIterator = iterator;
            }

            @Nullable
            private Callable<Void> newCallable(@NotNull final Runnable item) {
                return new Callable<Void>() {
                    public @Nullable Void call() throws Exception {
                        item.run();
                        return null;
                    }
                };
            }

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @Nullable
            @Override
            public Callable<Void> next() {
                return newCallable(mIterator.next());
            }

            @Override
            public void remove() {
                mIterator.remove();
            }

        }

    }

}
