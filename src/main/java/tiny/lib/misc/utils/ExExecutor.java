/*
 * Static hub for background work: a shared cached pool and a 20-thread fixed pool run
 * fire-and-forget tasks, extra fixed pools are kept in a SparseArray under int keys, and
 * HandlerThreads back the ExHandler objects it hands out. Named handler threads are kept per name
 * and reused, while unnamed ones are kept per returned handler so shutdown(Handler) can quit them.
 * A single static background HandlerThread serves the runBackground and removeCallback methods.
 * Methods that read or change the shared maps and counters are synchronized on the class.
 */
package tiny.lib.misc.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;

public class ExExecutor {

    /**
     * Thread count of the shared pool behind submitLimited; tasks beyond this many wait in that
     * pool's queue.
     */
    private final static int NUM_THREADS_FIXED = 20;
    @NotNull
    private static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    @NotNull
    private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(NUM_THREADS_FIXED);
    /**
     * Next candidate key for obtainFixed; it only grows, so a key freed by shutdown(int) below it
     * is not handed out again by obtainFixed.
     */
    private static int mFixedCount = 0;
    /**
     * Pools keyed by the ints from obtainFixed or registerFixed; submit and shutdown(int) look
     * them up here.
     */
    @NotNull
    private static SparseArray<ExecutorService> mExecutors = new SparseArray<ExecutorService>();
    /**
     * One HandlerThread per caller-chosen name, shared by every handler obtained under that name.
     */
    @NotNull
    private static HashMap<String, HandlerThread> mHandlerThreads = new HashMap<String, HandlerThread>();

    /**
     * Threads behind handlers from the nameless obtainHandler calls, keyed by the returned handler
     * so shutdown(Handler) can find and quit them.
     */
    @NotNull
    private static HashMap<Handler, HandlerThread> mUnnamedHandlerThreads = new HashMap<Handler, HandlerThread>();

    /**
     * Bound to the looper of the thread started in the static block, so everything posted through
     * runBackground runs one at a time on that single thread.
     */
    private static Handler bgHandler;
    /**
     * Pre-incremented in genThreadName, so the first generated name ends in 2.
     */
    private static int threadsAutoIncrement = 1;

    static {
        HandlerThread mThread = new HandlerThread("ExExecutor thread");
        // The thread must be started before getLooper is called, since a thread that is not
        // running has no looper to return.
        mThread.start();
        bgHandler = new Handler(mThread.getLooper());
    }

    /**
     * May spawn virtually unlimited amount of Threads. You are not supposed to create a large number of short-lived high-concurrent Threads.
     */
    public static void submitCached(@NotNull final Runnable task) {
        // The wrapper catches any Throwable so it is logged through L rather than kept only inside
        // the Future that submit returns and this method discards.
        cachedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    L.e("ExExecutor.submitCached()", ex);
                    L.assertError("ExExecutor.submitCached()", ex);
                }
            }
        });
    }

    /**
     * May spawn virtually unlimited amount of Threads. You are not supposed to create a large number of short-lived high-concurrent Threads.
     */
    public static <T> Future<T> submitCached(@NotNull Callable<T> task) {
        // Not wrapped: an exception from the callable is seen only by calling get on the returned
        // Future.
        return cachedThreadPool.submit(task);
    }

    /**
     * Limits the amount of spawned Threads. For non-blocking heavy tasks.
     */
    public static void submitLimited(@NotNull final Runnable task) {
        // Same catch-and-log wrapper as submitCached, but at most NUM_THREADS_FIXED tasks run at
        // once.
        fixedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    L.e("ExExecutor.submitCached()", ex);
                    L.assertError("ExExecutor.submitCached()", ex);
                }
            }
        });
    }

    /**
     * May spawn virtually unlimited amount of Threads. You are not supposed to create a large number of short-lived high-concurrent Threads.
     */
    public static void submitCached(@NotNull final ExRunnable task) {
        // An ExRunnable gets the same catch-and-log wrapper as a plain Runnable.
        cachedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    L.e("ExExecutor.submitCached()", ex);
                    L.assertError("ExExecutor.submitCached()", ex);
                }
            }
        });
    }

    /**
     * Creates a fixed pool of numThreads threads under the first free key at or after mFixedCount
     * and returns that key for submit and shutdown(int). Example: with keys 0 and 1 taken by
     * registerFixed and mFixedCount at 0, the loop stops at 2 and the pool is stored there.
     */
    public synchronized static int obtainFixed(final int numThreads) {
        // increment counter until its key in the sparse array is free
        while (mExecutors.get(mFixedCount) != null)
            mFixedCount++;
        // register the executor
        mExecutors.append(mFixedCount, Executors.newFixedThreadPool(numThreads));
        return mFixedCount;
    }

    /**
     * Creates a pool under a caller-chosen key; if the key is already taken, the existing pool is
     * kept and numThreads is ignored.
     */
    public synchronized static void registerFixed(final int key, final int numThreads) {
        if (mExecutors.get(key) == null) {
            mExecutors.append(key, Executors.newFixedThreadPool(numThreads));
        }
    }


    /**
     * Example: a null prefix and a counter of 9 give "ExTh-a", since the counter is incremented
     * first and written in hex.
     */
    private synchronized static String genThreadName(final @Nullable String prefix) {
        return (prefix == null ? "ExTh" : prefix) + "-" + Integer.toHexString(++threadsAutoIncrement);
    }

    @NotNull
    public synchronized static ExHandler obtainHandler() {
        // Each call starts its own background-priority thread; the returned handler is the key
        // that shutdown(Handler) later uses to quit it.
        final HandlerThread handlerThread = new HandlerThread(genThreadName(null), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        final ExHandler h = new ExHandler(handlerThread.getLooper());
        mUnnamedHandlerThreads.put(h, handlerThread);
        return h;
    }

    @NotNull
    public static synchronized ExHandler obtainHandler(int priority) {
        final HandlerThread handlerThread = new HandlerThread(genThreadName(null), priority);
        handlerThread.start();
        final ExHandler h = new ExHandler(handlerThread.getLooper());
        mUnnamedHandlerThreads.put(h, handlerThread);
        return h;
    }


    /**
     * Quits and interrupts the thread only when h came from a nameless obtainHandler; handlers
     * from the named overloads leave their shared thread running, and shutdown(String) stops that
     * instead. An ExHandler is also released, so it drops any message still dispatched to it.
     */
    public static synchronized void shutdown(final @Nullable Handler h) {
        if (h != null) {
            HandlerThread mThread = mUnnamedHandlerThreads.remove(h);
            if (mThread != null) {
                mThread.quit();
                mThread.interrupt();
            }
            if (h instanceof ExHandler)
                ((ExHandler) h).release();
        }
    }

    @NotNull
    public synchronized static ExHandler obtainHandler(@NotNull String name) {
        return obtainHandler(name, Process.THREAD_PRIORITY_BACKGROUND, null);
    }

    @NotNull
    public synchronized static ExHandler obtainHandler(@NotNull String name, @Nullable Handler.Callback cb) {
        return obtainHandler(name, Process.THREAD_PRIORITY_BACKGROUND, cb);
    }

    @NotNull
    public synchronized static ExHandler obtainHandler(@NotNull String name, int priority) {
        return obtainHandler(name, priority, null);
    }

    /**
     * Reuses the thread registered under name, or starts a new one when none exists or the old one
     * has died. Each call still returns a new ExHandler; cb applies only to that handler, and
     * priority is used only when a thread is started.
     */
    @NotNull
    public synchronized static ExHandler obtainHandler(@NotNull String name, int priority, @Nullable Handler.Callback cb) {
        HandlerThread mThread = mHandlerThreads.get(name);
        if (mThread == null) {
            mThread = new HandlerThread(genThreadName(name), priority);
            mThread.start();
            mHandlerThreads.put(name, mThread);
        } else {
            if (!mThread.isAlive()) {
                try {
                    mHandlerThreads.remove(name);
                } catch (Exception e) {
                }
                mThread = new HandlerThread(genThreadName(name), priority);
                mThread.start();
                mHandlerThreads.put(name, mThread);
            }
        }
        return cb != null ? new ExHandler(mThread.getLooper(), cb) : new ExHandler(mThread.getLooper());
    }

    @NotNull
    public static ExHandler obtainUiHandler(final Handler.Callback cb) {
        // Nothing is registered for UI handlers, so shutdown(Handler) on one only releases it.
        return new ExHandler(ExFactory.getUiLooper(), cb);
    }

    @NotNull
    public static ExHandler obtainUiHandler() {
        return new ExHandler(ExFactory.getUiLooper());
    }

    public static void runBackground(Runnable r) {
        bgHandler.post(r);
    }

    public static void runBackground(Runnable r, long delay) {
        bgHandler.postDelayed(r, delay);
    }

    public static void runBackground(Runnable r, long delay, Object token) {
        // Posting with a token at uptime plus delay lets removeCallback(r, token) cancel this post
        // alone and leave other posts of the same runnable.
        bgHandler.postAtTime(r, token, (SystemClock.uptimeMillis()+delay));
    }

    public static void removeCallback(Runnable r) {
        // Removes every pending post of r on the background thread, whether or not it was posted
        // with a token.
        bgHandler.removeCallbacks(r);
    }

    public static void removeCallback(Runnable r, Object token) {
        bgHandler.removeCallbacks(r, token);
    }


    /**
     * The key must refer to a pool from obtainFixed or registerFixed that has not been shut down.
     */
    public synchronized static void submit(final int executorId, @NotNull final Runnable task) {
        mExecutors.get(executorId).submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    L.e("ExExecutor.submit()", ex);
                    L.assertError("ExExecutor.submit()", ex);
                }
            }
        });
    }


    /**
     * The pool stops accepting tasks and the key is dropped; tasks already submitted still run,
     * because shutdown is used rather than shutdownNow.
     */
    public synchronized static void shutdown(final int executorId) {
        mExecutors.get(executorId).shutdown();
        mExecutors.remove(executorId);
    }

    /**
     * The thread is removed from the map before it is quit, so a later obtainHandler with the same
     * name starts a fresh thread, while handlers already obtained under the name no longer run
     * messages.
     */
    public synchronized static void shutdown(final String name) {
        HandlerThread mThread = mHandlerThreads.get(name);
        if (mThread != null) {
            mHandlerThreads.remove(name);
            mThread.quit();
            mThread.interrupt();
        }
    }
}
