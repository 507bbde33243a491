package tiny.lib.misc.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

/**
 * мы храним слабые ссылки на слушателей
 */
public class EventInvoker<TListener> {

    /**
     * Lock for the listener list. Callers of the *Locked methods must already hold it. The
     * wrappers without that suffix take it themselves.
     */
    @NotNull
    public final Object syncRoot = new Object();

    @Nullable
    protected final Handler defaultHandler;

    @Nullable
    private final Invoker<TListener> defaultInvoker;

    /**
     * Listeners are held only through weak references, so this list never keeps a listener alive.
     * Cleared references are pruned during later scans.
     */
    private LinkedList<WeakReference<TListener>> listeners;

    public EventInvoker() {
        this(null, null);
    }

    public EventInvoker(@NotNull Invoker<TListener> defaultInvoker) {
        this(null, defaultInvoker);
    }

    public EventInvoker(@Nullable Handler defaultHandler, @Nullable Invoker<TListener> defaultInvoker) {

        this.defaultHandler = defaultHandler;
        this.defaultInvoker = defaultInvoker;

        this.listeners = new LinkedList<>();
    }

    /**
     * возвращает итератор на указанного слушателя, если он в списке, null - если его там нет
     *
     * @param listener слушатель
     * @return итератор на указанного слушателя, если он в списке, null - если его там нет
     */
    @Nullable
    private Iterator<WeakReference<TListener>> containsLocked(TListener listener) {
        // Matching is by identity (==), not equals. The iterator is returned positioned on the
        // match so that removeListenerLocked can delete it without a second scan. Dead references
        // past the match are left for a later pass.
        for (Iterator<WeakReference<TListener>> it = listeners.iterator(); it.hasNext(); ) {
            final WeakReference<TListener> lRef = it.next();

            final TListener l = lRef.get();
            if (l == listener)
                return it;

            // With a null argument the first cleared reference would match, since its get() is
            // also null. The public wrappers reject null before reaching here.
            if (l == null) {
                // чистим слушателей, которые уже не актуальны
                it.remove();
            }
        }

        return null;
    }

    /**
     * добавляет слушателя в конец списка, если его там нет
     *
     * @param listener слушатель
     * @return добавили слушателя, false - если он уже есть
     */
    public boolean addListenerLocked(TListener listener) {
        final Iterator<WeakReference<TListener>> it = containsLocked(listener);
        if (it != null) // если уже есть
            return false;

        // List order is invocation order, so appended listeners are called after the existing
        // ones.
        listeners.add(new WeakReference<>(listener));

        return true;
    }

    /**
     * добавляет слушателя в начало списка, если его там нет<br>
     * с помощью этого метода можно сделать какой-нибудь системный обработчик,
     * который вызовется первым (например для инициализации)
     *
     * @param listener слушатель
     * @return добавили слушателя, false - если он уже есть
     */
    public boolean addFirstListenerLocked(TListener listener) {
        final Iterator<WeakReference<TListener>> it = containsLocked(listener);
        if (it != null) // если уже есть
            return false;

        listeners.addFirst(new WeakReference<>(listener));

        return true;
    }

    /**
     * добавляет слушателя в начало списка, если его там нет<br>
     * с помощью этого метода можно сделать какой-нибудь системный обработчик,
     * который вызовется первым (например для инициализации)
     *
     * @param listener слушатель
     * @return добавили слушателя, false - если он уже есть или null
     */
    public boolean addFirstListener(@Nullable TListener listener) {

        // Null is rejected before taking the lock and reported as not added.
        if (listener == null)
            return false;

        synchronized (syncRoot) {

            return addFirstListenerLocked(listener);
        }
    }

    /**
     * добавляет слушателя в конец списка, если его там нет
     *
     * @param listener слушатель
     * @return добавили слушателя, false - если он уже есть или null
     */
    public boolean addListener(@Nullable TListener listener) {

        if (listener == null)
            return false;

        synchronized (syncRoot) {

            return addListenerLocked(listener);
        }
    }

    /**
     * удаляет слушателя из списка, если он там есть
     *
     * @param listener слушатель
     * @return удалили слушателя, false - если его там нет
     */
    public boolean removeListenerLocked(TListener listener) {
        final Iterator<WeakReference<TListener>> it = containsLocked(listener);
        if (it == null) // если нет
            return false;

        // This only works because nothing touched the list since containsLocked returned, which
        // holds while the same lock is kept.
        it.remove();

        return true;
    }

    /**
     * удаляет слушателя из списка, если он там есть
     *
     * @param listener слушатель
     * @return удалили слушателя, false - если его там нет или null
     */
    public boolean removeListener(@Nullable TListener listener) {

        if (listener == null)
            return false;

        synchronized (syncRoot) {

            return removeListenerLocked(listener);
        }
    }

    /**
     * пуст ли список слушателей
     *
     * @return true - слушателей нет
     */
    public boolean isEmpty() {

        // Cleared references still count, so this can be false while no listener is actually
        // alive.
        return listeners.isEmpty();
    }

    /**
     * возвращает список активных и чистит список от неактивных ссылок
     *
     * @return список живых слушателей, null - если слушателей нет
     */
    @Nullable
    protected ArrayList<TListener> getAliveListenersLocked() {
        // Returns null rather than an empty list for no entries. If every reference is cleared, it
        // returns an empty list, and invoke treats both cases alike.
        final int size = listeners.size();
        if (size == 0)
            return null;

        // This snapshot holds listeners strongly for the duration of the call. Adds and removes
        // made during invocation do not affect this round.
        final ArrayList<TListener> list = new ArrayList<>(size);
        for (Iterator<WeakReference<TListener>> it = listeners.iterator(); it.hasNext(); ) {
            final WeakReference<TListener> lRef = it.next();

            final TListener l = lRef.get();
            if (l == null) {
                // чистим слушателей, которые уже не актуальны
                it.remove();
                continue;
            }

            list.add(l);
        }

        return list;
    }

    /**
     * вызывает у всех живых слушателей переданный делегат в переданном потоке или просто сразу в этом
     *
     * @param list    список слушателей
     * @param handler обработчик, если null - то сразу
     * @return если вызвался хоть один (т.е. есть слушатели), то true
     */
    private boolean invoke(@Nullable final ArrayList<TListener> list, @NotNull final Invoker<TListener> invoker, @Nullable Handler handler) {

        // False means nothing was called or posted, including when every listener has been
        // collected.
        if (list == null || list.size() < 1)
            return false;

        if (handler == null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                // Each listener is guarded on its own, so one that throws does not stop the ones
                // after it.
                try {
                    invoker.invoke(list.get(i));
                } catch (Exception ex) {
                    L.e("EventInvoker: invoke inline", ex);
                }
            }
        } else {
            // One message carries the whole snapshot, so listeners run together and in list order
            // on the handler's thread. True is returned as soon as it is posted, before any
            // listener ran.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0, size = list.size(); i < size; i++) {
                        try {
                            invoker.invoke(list.get(i));
                        } catch (Exception ex) {
                            L.e("EventInvoker: invoke runnable", ex);
                        }
                    }
                }
            });
        }

        return true;
    }

    ///// переданные

    /**
     * вызывает у всех живых слушателей переданный делегат в переданном потоке или в потоке по умолчанию
     *
     * @param invoker делегат вызова слушателя
     * @param handler обработчик, если null - то обработчик по умолчанию
     * @return если вызвался хоть один (т.е. есть слушатели), то true
     */
    public boolean invokeLocked(@NotNull final Invoker<TListener> invoker, @Nullable Handler handler) {
        final ArrayList<TListener> list = getAliveListenersLocked();

        // A null handler falls back to defaultHandler. If that is also null, listeners run inline
        // on the caller's thread.
        return invoke(list, invoker, handler == null ? defaultHandler : handler);
    }

    /**
     * вызывает у всех живых слушателей переданный делегат в переданном потоке или в потоке по умолчанию
     *
     * @param invoker делегат вызова слушателя
     * @param handler обработчик, если null - то обработчик по умолчанию
     * @return если вызвался хоть один (т.е. есть слушатели), то true
     */
    public boolean invoke(@NotNull Invoker<TListener> invoker, @Nullable Handler handler) {

        final ArrayList<TListener> list;

        synchronized (syncRoot) {
            // The lock covers only taking the snapshot. Listener calls happen after it is
            // released.
            list = getAliveListenersLocked();
        }

        return invoke(list, invoker, handler == null ? defaultHandler : handler);
    }

    /// переданные по умолчанию

    public boolean invokeLocked() {
        return invokeLocked(defaultInvoker, defaultHandler);
    }

    public boolean invoke() {
        return invoke(defaultInvoker, defaultHandler);
    }

    /**
     * Callback applied to each live listener, for example to call one of its methods with event
     * arguments.
     */
    public interface Invoker<TListener> {

        void invoke(TListener listener);
    }
}
