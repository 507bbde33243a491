package tiny.lib.misc.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

/**
 * Classic helper class for Observer pattern. You can make all methods public or protected
 * and extend/sub-class this object, that's not very important.
 *
 * @see #registerObserver(OnContentChangedListener)
 */
public class ObservableHelper<T> {
    public enum ChangeType {
        Insert,
        Delete,
        Update,
    }

    /**
     * A class for listen content changes.
     */
    public interface OnContentChangedListener<T> {
        /**
         * Calls when invoked methods invokeUpdated for item.
         *
         * @param obserableHelper {@link ObservableHelper} instance what initiated this call.
         * @param item            changed content instance
         * @param changeType      the way is changed.
         * @see #registerObserver(OnContentChangedListener)
         * @see #invokeChanged(Object, tiny.lib.misc.utils.ObservableHelper.ChangeType)
         * @see #invokeDeleted(Object)
         * @see #invokeInserted(Object)
         * @see #invokeUpdated(Object)
         */
        void onContentChanged(ObservableHelper<T> obserableHelper, T item, ChangeType changeType);
    }

    /**
     * Listeners are held weakly, so the caller must keep a strong reference. An anonymous listener
     * nobody else holds can be collected and silently stop receiving events.
     */
    @NotNull
    private final ArrayList<WeakReference<OnContentChangedListener<T>>> listeners = new ArrayList<WeakReference<OnContentChangedListener<T>>>();

    /**
     * Call this method for register content observer before you want listen underlying content change events.
     *
     * @param listener desired listener instance for raise change events.
     * @throws IllegalStateException    if already has been added before.
     * @throws IllegalArgumentException if the {@code listener} is {@code null}
     * @see #unregisterAll()
     * @see #unregisterObserver(OnContentChangedListener)
     */
    public void registerObserver(@Nullable final OnContentChangedListener<T> listener) throws IllegalStateException {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        // All changes to the list happen under the list's own monitor.
        synchronized (listeners) {
            final ArrayList<WeakReference<OnContentChangedListener<T>>> itemsForRemove = new ArrayList<WeakReference<OnContentChangedListener<T>>>();
            for (final WeakReference<OnContentChangedListener<T>> item : listeners) {
                // Cleared references are collected and removed in a second pass, because removing
                // inside the for-each would throw ConcurrentModificationException.
                if (item.get() == null) {
                    itemsForRemove.add(item);
                }
                // Duplicates are detected by identity, not equals().
                if (item.get() == listener) {
                    throw new IllegalStateException("Listener " + listener + " is already registered.");
                }
            }
            // clean listeners from null elements
            for (final WeakReference<OnContentChangedListener<T>> item : itemsForRemove) {
                listeners.remove(item);
            }
            listeners.add(new WeakReference<OnContentChangedListener<T>>(listener));
        }
    }

    /**
     * Call this method for unregister content observer for stop listen about underlying content change events.
     *
     * @param listener recent listener was registered by {@link #registerObserver(OnContentChangedListener)}
     * @throws IllegalArgumentException if the {@code listener} is {@code null}
     * @see #unregisterAll()
     * @see #registerObserver(OnContentChangedListener)
     */
    public void unregisterObserver(@Nullable final OnContentChangedListener<T> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (listeners) {
            for (final WeakReference<OnContentChangedListener<T>> item : listeners) {
                // The loop breaks right after removal, since continuing to iterate would throw
                // ConcurrentModificationException. Cleared references are not purged here.
                if (item.get() == listener) {
                    listeners.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Unregister all listeners at current time.
     *
     * @see #unregisterObserver(OnContentChangedListener)
     * @see #registerObserver(OnContentChangedListener)
     */
    public void unregisterAll() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Invoke insert event and call all listeners what has been registered
     * for listen about change.
     *
     * @param item changed item instance.
     * @see #invokeChanged(Object, ChangeType) 
     * @see #invokeDeleted(Object)
     * @see #invokeUpdated(Object)
     * @see #registerObserver(OnContentChangedListener)
     */
    public void invokeInserted(final T item) {
        invokeChanged(item, ChangeType.Insert);
    }

    /**
     * Invoke update event and call all listeners what has been registered
     * for listen about change.
     *
     * @param item changed item instance.
     * @see #invokeChanged(Object, ChangeType)
     * @see #invokeDeleted(Object)
     * @see #invokeInserted(Object)
     * @see #registerObserver(OnContentChangedListener)
     */
    public void invokeUpdated(final T item) {
        invokeChanged(item, ChangeType.Update);
    }

    /**
     * Invoke delete event and call all listeners what has been registered
     * for listen about change.
     *
     * @param item changed item instance.
     * @see #invokeChanged(Object, ChangeType)
     * @see #invokeInserted(Object)
     * @see #invokeUpdated(Object)
     * @see #registerObserver(OnContentChangedListener)
     */
    public void invokeDeleted(final T item) {
        invokeChanged(item, ChangeType.Delete);
    }

    /**
     * Invoke common event and call all listeners what has been registered
     * for listen about change.
     *
     * @param item changed item instance.
     * @see #invokeDeleted(Object)
     * @see #invokeInserted(Object)
     * @see #invokeUpdated(Object)
     * @see #registerObserver(OnContentChangedListener)
     */
    public void invokeChanged(final T item, final ChangeType changeType) {
        // get read-only copy of listeners list
        final ROList<WeakReference<OnContentChangedListener<T>>> list;
        synchronized (listeners) {
            list = new ROArrayListChangesFrigidity<WeakReference<OnContentChangedListener<T>>>(
                    new ArrayList<WeakReference<OnContentChangedListener<T>>>(listeners));
        }
        // Cleared references are skipped here and purged only by the next registerObserver.
        for (WeakReference<OnContentChangedListener<T>> weakListener : list) {
            OnContentChangedListener<T> listener = weakListener.get();
            if (listener != null) {
                // An exception from one listener is logged and the remaining listeners still run.
                // Errors are not caught.
                try {
                    listener.onContentChanged(this, item, changeType);
                } catch (Exception e) {
                    L.de("ObservableHelper.invokeChanged(%s,%s) for listener %s exception", e, item, changeType, listener);
                }
            }
        }
    }
}
