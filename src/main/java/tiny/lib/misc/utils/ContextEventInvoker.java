/*
 * Delivers one event to each listener held by the EventInvoker base, through a ContextInvoker
 * callback that receives a shared context value along with each listener. Both public paths fetch
 * the listener list with getAliveListenersLocked and hand it to the private invoke, which either
 * calls the listeners on the current thread or posts one Runnable to a Handler.
 */
package tiny.lib.misc.utils;

import android.os.Handler;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

public class ContextEventInvoker<TContext, TListener> extends EventInvoker<TListener> {
    /**
     * Used by the one-argument invoke and invokeLocked; it may be null when built with the
     * two-argument constructor.
     */
    @Nullable
    private final ContextInvoker<TContext, TListener> defaultInvoker;

    public ContextEventInvoker(@NotNull ContextInvoker<TContext, TListener> invoker) {
        this(null, invoker);
    }

    public ContextEventInvoker(@Nullable Handler defaultHandler, @Nullable ContextInvoker<TContext, TListener> invoker) {
        // The base class gets null as its second argument, because dispatch here goes through a
        // ContextInvoker instead.
        super(defaultHandler, null);
        defaultInvoker = invoker;
    }

    /**
     * Returns false only when the list is null or empty, and true otherwise, even on the Handler
     * path, where the listeners have not yet run when it returns. An exception from one listener
     * is logged and the loop moves on, so later listeners still get the event.
     */
    private boolean invoke(@Nullable ArrayList<TListener> list, @NotNull final ContextInvoker<TContext, TListener> invoker, final TContext context, @Nullable Handler handler) {
        boolean ret = true;
        if (list != null && list.size() >= 1) {
            if (handler == null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    try {
                        invoker.invoke(context, list.get(i));
                    } catch (Exception ex) {
                        L.e("EventInvoker: invoke inline", ex);
                    }
                }
            } else {
                // All listeners run in one posted Runnable, in list order, on the Handler's
                // thread; the list iterated then is the one captured now.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            try {
                                invoker.invoke(context, list.get(i));
                            } catch (Exception ex) {
                                L.e("EventInvoker: invoke runnable", ex);
                            }
                        }
                    }
                });
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Unlike invoke below, this does not take syncRoot itself before reading the listener list. A
     * null handler falls back to defaultHandler, and if that is null too, the listeners run on the
     * calling thread.
     */
    public boolean invokeLocked(@NotNull ContextInvoker<TContext, TListener> invoker, TContext context, @Nullable Handler handler) {
        ArrayList<TListener> list = getAliveListenersLocked();
        return invoke(list, invoker, context, handler == null ? defaultHandler : handler);
    }

    public boolean invoke(@NotNull ContextInvoker<TContext, TListener> invoker, TContext context, @Nullable Handler handler) {
        ArrayList<TListener> list;
        // Only the list fetch is under syncRoot, so listeners are called after the lock is
        // released.
        synchronized (syncRoot) {
            list = getAliveListenersLocked();
        }
        return invoke(list, invoker, context, handler == null ? defaultHandler : handler);
    }

    public boolean invokeLocked(TContext context) {
        return invokeLocked(defaultInvoker, context, defaultHandler);
    }

    public boolean invoke(TContext context) {
        return invoke(defaultInvoker, context, defaultHandler);
    }

    public interface ContextInvoker<TContext, TListener> {
        public void invoke(TContext context, TListener listener);
    }
}
