/*
 * Static, process-wide holder for the application context, the layout inflater and the main
 * thread's handler, plus a registry of implementations. setContext and createUiHandler, called
 * from ExApplication.init, fill the UI fields, and the posting helpers assert that the handler
 * exists. The registry maps a requested class to an implementation class in map and caches one
 * instance per implementation class in objects. Both maps are read and written only under sync.
 * getImplObject builds a missing instance by reflection outside the lock and then keeps whichever
 * instance reached the cache first.
 */
package tiny.lib.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import tiny.lib.log.L;
import tiny.lib.misc.content.BaseStaticContext;
import tiny.lib.misc.utils.refs.ref;

public final class ExFactory extends BaseStaticContext {
    private static LayoutInflater mLayoutInflater = null;
    private static Thread mUiThread = null;
    private static Handler mUiHandler = null;
    private static Looper mUiLooper = null;
    /**
     * Guards only map and objects; the UI fields are written without it.
     */
    private static final Object sync = new Object();

    public static void setContext(@NotNull Context context) {
        // mContext is inherited from BaseStaticContext and is what the one-argument getImplObject
        // passes to constructors.
        mContext = context.getApplicationContext();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Create external UI handler for other threads to allow them post on UI thread.
     */
    public static void createUiHandler() {
        // Runs once; later calls keep the handler they find.
        if (mUiHandler == null) {
            mUiThread = Looper.getMainLooper().getThread();
            L.i("ExFactory.createUiHandler(threadId=%s)", mUiThread.getId());
            mUiHandler = new Handler(Looper.getMainLooper());
            mUiLooper = Looper.getMainLooper();
        }
    }

    public static Thread getUiThread() {
        return mUiThread;
    }

    public static boolean isOnUiThread() {
        // Returns false until createUiHandler has stored the main thread, because the current
        // thread is never null.
        return Thread.currentThread() == mUiThread;
    }

    public static void runOnUiThread(Runnable runnable) {
        L.assertTrue(mUiHandler != null, "ExFactory does not initialized");

        mUiHandler.post(runnable);
    }

    /**
     * Runs the callable on the UI thread and returns its result to the caller, blocking until it
     * is done. On the UI thread it calls the callable directly, because posting and then waiting
     * there would never return. Any exception, including one thrown by the callable, reaches the
     * caller wrapped in a RuntimeException.
     */
    public static <T> T runOnUiThread(@NotNull final Callable<T> creator) {
        try {
            T o;
            if (isOnUiThread()) {
                o = creator.call();
            } else {
                final ref<T> ret = new ref<>();
                final Exception[] err = new Exception[1];
                final boolean[] done = new boolean[1];
                // The caller holds ret's monitor while posting, so the runnable cannot notify
                // before the caller waits. wait releases the monitor so the runnable can enter.
                synchronized (ret) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ret) {
                                try {
                                    ret.s(creator.call());
                                } catch (Exception ignored) {
                                    L.w("Can't create dialog", ignored);
                                    err[0] = ignored;
                                } finally {
                                    done[0] = true;
                                    ret.notifyAll();
                                }
                            }
                        }
                    });
                    // The done flag, not the wakeup alone, ends the wait, so a spurious wakeup
                    // just waits again.
                    while (!done[0])
                        ret.wait();
                    // Rethrows the callable's exception on the calling thread, where the outer
                    // catch wraps it.
                    if (err[0] != null)
                        throw err[0];
                    o = ret.v;
                }
            }
            return o;
        } catch (Exception ignored) {
            L.w("Can't create dialog", ignored);
            throw new RuntimeException(ignored);
        }
    }

    /**
     * Unlike runOnUiThread(Runnable), runs the task inline when already on the UI thread, so it
     * has finished before this returns. From any other thread it is only queued.
     */
    public static void ensureUi(@NotNull Runnable task) {
        if (Thread.currentThread() == mUiThread)
            task.run();
        else
            mUiHandler.post(task);
    }

    public static Looper getUiLooper() {
        return mUiLooper;
    }

    public static Handler getUiHandler() {
        return mUiHandler;
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        L.assertTrue(mUiHandler != null, "ExFactory does not initialized");
        mUiHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallback(Runnable runnable) {
        L.assertTrue(mUiHandler != null, "ExFactory does not initialized");
        mUiHandler.removeCallbacks(runnable);
    }

    //*** ImplHolder **********************************************************************************

    @NotNull
    private static HashMap<Class<?>, Class<?>> map = new HashMap<Class<?>, Class<?>>();
    /**
     * Keyed by implementation class, which map gives for a requested class, or by the requested
     * class itself when it has no mapping.
     */
    @NotNull
    private static HashMap<Class<?>, Object> objects = new HashMap<Class<?>, Object>();

    /**
     * Returns clazz itself when no implementation is registered, so callers always get a class.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getImplClass(Class<T> clazz) {
        synchronized (sync) {
            Class<T> ret = (Class<T>) map.get(clazz);

            return ret != null ? ret : clazz;
        }
    }

    public static boolean containsImplClass(Class<?> clazz) {
        synchronized (sync) {
            return map.containsKey(clazz);
        }
    }

    @NotNull
    public static <T> T getImplObject(Class<T> clazz) {
        return getImplObject(clazz, mContext);
    }

    /**
     * Only checks the cache under the resolved key and never creates an instance.
     */
    public static boolean containsImplObject(Class<?> clazz) {
        synchronized (sync) {
            Class<?> c = map.get(clazz);
            Object obj2;
            if (c == null) {
                c = clazz;
            }
            obj2 = objects.get(c);
            return obj2 != null;
        }
    }

    /**
     * Resolves the class through map, then tries three ways to build it, in order: a constructor
     * taking Context, a static createInstance(Context), then a no-argument constructor. Every
     * failure is swallowed, so an unmapped interface fails all three and ends in
     * InstantiationError. Example: with Foo mapped to FooImpl and FooImpl(Context) declared, the
     * first call returns new FooImpl(context) cached under FooImpl, and later calls return that
     * same object.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public static <T> T getImplObject(Class<T> clazz, Context context) {
        Class<?> c = null;
        T obj2 = null;
        synchronized (sync) {
            c = map.get(clazz);
            if (c == null)
                c = clazz;
            obj2 = (T) objects.get(c);
        }
        // Construction runs outside the lock, so two threads may each build an instance at the
        // same time.
        if (obj2 == null) {
            try {
                Constructor<?> cons = c.getDeclaredConstructor(Context.class);
                cons.setAccessible(true);
                obj2 = (T) cons.newInstance(context);
            } catch (Exception ignored) {
                // Called for all calls of interfaces implementation
            }

            if (obj2 == null) {
                try {
                    Method m = c.getDeclaredMethod("createInstance", Context.class);
                    m.setAccessible(true);
                    obj2 = (T) m.invoke(null, context);
                } catch (Exception ignored) {
                    // Called for all calls of interfaces implementation
                }
            }

            if (obj2 == null) {
                try {
                    Constructor<?> cons = c.getDeclaredConstructor();
                    cons.setAccessible(true);
                    obj2 = (T) cons.newInstance();
                } catch (Exception ignored) {
                    // Called for all calls of interfaces implementation
                }
            }

            if (obj2 == null)
                throw new InstantiationError("Instantiation of " + c.getName() + " failed");

            // Checks the cache again: if another thread stored an instance first, that one is
            // returned and this one is dropped, so all callers share a single instance.
            synchronized (sync) {
                T obj3 = (T) objects.get(c);
                if (obj3 != null)
                    obj2 = obj3;
                else
                    objects.put(c, obj2);
            }
        }
        return obj2;
    }

    /**
     * Replacing a mapping drops the instance cached for the old implementation and any instance
     * cached under clazz itself. The next getImplObject then builds the new implementation.
     */
    public static <T> void putImplClass(Class<T> clazz, Class<? extends T> impl) {
        synchronized (sync) {
            if (map.containsKey(clazz)) {
                Class<?> c = map.get(clazz);
                map.remove(clazz);
                objects.remove(c);
            }
            objects.remove(clazz);
            map.put(clazz, impl);
        }
    }

    // Don't check impl type !!!
    public static <T> void putImplObject(Class<T> clazz, @NotNull T impl) {
        // Maps clazz to the runtime class of impl and caches impl under that class, so
        // getImplObject(clazz) returns this exact object.
        synchronized (sync) {
            if (map.containsKey(clazz)) {
                Class<?> c = map.get(clazz);
                map.remove(clazz);
                objects.remove(c);
            }
            objects.remove(clazz);
            map.put(clazz, impl.getClass());
            objects.put(impl.getClass(), impl);
        }
    }

    // Removes cached objects only; the class mapping is kept
    public static void removeImplObject(Class<?> clazz) {
        // The next getImplObject builds a fresh instance by reflection, even for an object that
        // was registered with putImplObject.
        synchronized (sync) {
            if (map.containsKey(clazz)) {
                Class<?> c = map.get(clazz);
                objects.remove(c);
            }
            objects.remove(clazz);
        }
    }

    //*** Settings **************************************************************************

    public static <T> T getRuntimeConfig(String varName, T defVal) {
        // The first call creates the ExRuntimeConfig singleton, which reads the config file.
        return ExRuntimeConfig.get().getVal(varName, defVal);
    }

    //*** Other *******************************************************************************

    public static boolean sleep(long ms) {
        // Returns false if the sleep is interrupted. Thread.sleep clears the interrupt status when
        // it throws, and it is not set again here.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { // SUPPRESS CHECKSTYLE
            return false;
        }
        return true;
    }
}
