/*
 * Runs a process-wide publish/subscribe bus. Callers name events by string, and receivers
 * subscribe to names together with the Handler they want to be called on. Firing looks up the
 * receivers for a name and posts each call to that receiver's Handler. Every registry change,
 * lookup and EventsQueue update is posted to mHandler, so the receiver HashMap and each queue's
 * lists are only touched from runnables on that one Handler, and calls made from one thread take
 * effect in call order. Receivers are WeakHashMap keys, so one that nothing else references drops
 * out without being unsubscribed. While a receiver runs, thread-locals hold it and its Handler,
 * and EventsQueue reads them to record events and replay them later.
 */
package tiny.lib.misc.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;

/**
 * Глобальный "сервис" для рассылки событий, в каком бы потоке не вызвали
 */
public final class Events implements Handler.Callback {

    private static final String TAG = "Events";
    private static final boolean DEBUG = false;
    /**
     * Typed null arrays make a varargs call pass null rather than an empty array, so fire(event)
     * delivers args as null and subscribe(..., NULL_EVENTS) registers only the single name.
     */
    @Nullable
    private static final String[] NULL_EVENTS = null;
    @Nullable
    private static final Object[] NULL_ARGS = null;

    /**
     * Set just before a receiver's onEvent runs and reset to null in finally, on the thread of
     * that receiver's Handler; EventsQueue.add reads it to learn which Handler the current
     * dispatch uses.
     */
    @NotNull
    ThreadLocal<Handler> mCurrentEventHandler = new ThreadLocal<Handler>();
    /**
     * Holds the receiver being dispatched on this thread, or null outside a dispatch;
     * EventsQueue.add records it as the target of the queued event.
     */
    @NotNull
    ThreadLocal<Receiver> mCurrentEventReceiver = new ThreadLocal<Receiver>();
    /**
     * Maps an event name to its receivers. It is a plain HashMap and is touched only from
     * runnables posted to mHandler, and per-name maps that become empty are kept.
     */
    @NotNull
    private final Map<String, Map<Receiver, ReceiverInfo>> mReceivers = new HashMap<String, Map<Receiver, ReceiverInfo>>();
    /**
     * Serial queue on which all registry changes, lookups and EventsQueue bookkeeping run; it is
     * package-visible so EventsQueue can post to it.
     */
    @NotNull
    final Handler mHandler;
    /**
     * Default Handler for receivers that name none and for queued events whose Handler is unknown
     * or collected.
     */
    @NotNull
    private final Handler mEventsHandler;
    @NotNull
    private final Handler mUiHandler;

    /**
     * The instance and its three Handlers are built when Holder is first initialised, that is, on
     * the first get(), fireEv, register or EventsQueue call.
     */
    static final class Holder {

        static final Events INSTANCE = new Events();
    }

    /**
     * Обертка доступа к единственному инстансу
     */
    @NotNull
    public static Events get() {
        return Holder.INSTANCE;
    }

    private Events() {
        this.mHandler = ExExecutor.obtainHandler(TAG, this);
        this.mEventsHandler = ExExecutor.obtainHandler(TAG + "_EVENTS", this);
        this.mUiHandler = ExFactory.getUiHandler();
    }

    ///// Fire

    @NotNull
    public Events fire(final String event, final Object... data) {

        // Empty names return here, so nothing is posted.
        if (StrUtils.isNullOrEmpty(event))
            return this;

        // The lookup is deferred to mHandler, so a subscribe posted earlier from the same thread
        // is already applied. Receivers get this data array itself.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                fireEvent(event, data);
            }
        });

        return this;
    }

    @NotNull
    public Events fire(String event) {

        return fire(event, Events.NULL_ARGS);
    }

    ///// Delayed

    /**
     * Класс-обертка для отложенного запуска события
     */
    public static final class DelayedTask {
        /**
         * Holds the exact Runnable that was posted, because removeCallbacks matches by identity;
         * callers only hand the object back.
         */
        private final Runnable task;

        DelayedTask(Runnable task) {
            this.task = task;
        }
    }

    @Nullable
    public DelayedTask fireDelayed(final String event, final long delayMs, final Object... data) {

        if (StrUtils.isNullOrEmpty(event))
            return null;

        final DelayedTask task = new DelayedTask(new Runnable() {
            @Override
            public void run() {

                fireEvent(event, data);
            }
        });

        // delayMs counts from now; for example, 500 runs fireEvent on mHandler half a second
        // later.
        mHandler.postDelayed(task.task, delayMs);

        return task;
    }

    @Nullable
    public DelayedTask fireDelayed(String event, long delayMs) {
        return fireDelayed(event, delayMs, Events.NULL_ARGS);
    }

    public void cancelDelayedFire(@Nullable DelayedTask task) {

        // A null task, as fireDelayed returns for an empty name, is ignored.
        if (task == null || task.task == null)
            return;

        // Cancelling only helps before the delayed runnable starts; once fireEvent has run, the
        // calls it posted to receivers' Handlers still happen.
        mHandler.removeCallbacks(task.task);
    }

    ///// Static

    public static void fireEv(String event, Object... data) {
        Events.Holder.INSTANCE.fire(event, data);
    }

    public static void fireEv(String event) {
        Events.Holder.INSTANCE.fire(event);
    }

    ///// Subscribe

    /**
     * Обобщенный метод подписки
     */
    @NotNull
    public Events subscribe(@Nullable final Receiver receiver, @Nullable Handler onHandler, final String event, @Nullable final String... events) {

        // Nothing is registered when receiver is null or when neither event nor the extra names
        // give a name; for example, subscribe(r, "") with no varargs does nothing.
        if (receiver == null || (StrUtils.isNullOrEmpty(event) && (events == null || events.length == 0)))
            return this;

        // One ReceiverInfo, built on the calling thread, is shared by every name in this call, and
        // a null Handler means mEventsHandler.
        final ReceiverInfo info = new Events.ReceiverInfo(onHandler == null ? mEventsHandler : onHandler);

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                // The single name and the varargs are merged; a name given twice just overwrites
                // the same map entry.
                if (!StrUtils.isNullOrEmpty(event))
                    addReceiver(event, receiver, info);

                if (events != null && events.length > 0) {
                    for (final String ev : events) {

                        addReceiver(ev, receiver, info);
                    }
                }
            }
        });

        return this;
    }

    /**
     * @param receiver приемник событий
     * @param onUi     указатель, что этот приемник нужно вызвать в UI-потоке
     */
    @NotNull
    public Events subscribe(Receiver receiver, boolean onUi, String event, @Nullable String... events) {

        // onUi selects the UI Handler from ExFactory, otherwise mEventsHandler.
        return subscribe(receiver, onUi ? mUiHandler : mEventsHandler, event, events);
    }

    @NotNull
    public Events subscribe(Receiver receiver, Handler onHandler, String event) {

        return subscribe(receiver, onHandler, event, Events.NULL_EVENTS);
    }

    @NotNull
    public Events subscribe(Receiver receiver, boolean onUi, String event) {
        return subscribe(receiver, onUi, event, Events.NULL_EVENTS);
    }

    @NotNull
    public Events subscribe(Receiver receiver, String event, @Nullable String... events) {

        return subscribe(receiver, false, event, events);
    }

    /**
     * Подписка с одним событием
     */
    @NotNull
    public Events subscribe(Receiver receiver, String event) {

        return subscribe(receiver, false, event, Events.NULL_EVENTS);
    }

    ///// Static

    public static void register(Receiver receiver, Handler onHandler, String event, @Nullable String... events) {
        Events.Holder.INSTANCE.subscribe(receiver, onHandler, event, events);
    }

    public static void register(Receiver receiver, boolean onUi, String event, @Nullable String... events) {
        Events.Holder.INSTANCE.subscribe(receiver, onUi, event, events);
    }

    public static void register(Receiver receiver, Handler onHandler, String event) {
        Events.Holder.INSTANCE.subscribe(receiver, onHandler, event);
    }

    public static void register(Receiver receiver, boolean onUi, String event) {
        Events.Holder.INSTANCE.subscribe(receiver, onUi, event);
    }

    public static void register(Receiver receiver, String event, @Nullable String... events) {
        Events.Holder.INSTANCE.subscribe(receiver, false, event, events);
    }

    public static void register(Receiver receiver, String event) {
        Events.Holder.INSTANCE.subscribe(receiver, false, event);
    }


    /////// Unsubscribe


    @NotNull
    public Events unSubscribe(final Receiver receiver) {

        return unSubscribe(receiver, Events.NULL_EVENTS);
    }

    @NotNull
    public Events unSubscribe(final Receiver receiver, @Nullable final String... events) {

        // Removal is posted like subscribe, so a fire already queued on mHandler still reaches
        // this receiver. Without names, the receiver is removed from every event.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (events != null && events.length > 0)
                    for (String ev : events)
                        removeReceiver(ev, receiver);
                else
                    removeReceiver(receiver);
            }
        });

        return this;
    }

    ///// Static

    public static void unregister(Receiver receiver, String... events) {
        Events.Holder.INSTANCE.unSubscribe(receiver, events);
    }

    public static void unregister(Receiver receiver) {
        Events.Holder.INSTANCE.unSubscribe(receiver, Events.NULL_EVENTS);
    }

    //// Internal

    private void addReceiver(final String event, final Receiver r, final ReceiverInfo info) {

        // The per-name map is created on first use. put replaces an existing ReceiverInfo, so
        // subscribing again to the same name switches the receiver to the new Handler.
        Map<Receiver, ReceiverInfo> receivers = mReceivers.get(event);
        if (receivers == null) {
            receivers = createSet();
            mReceivers.put(event, receivers);
        }

        receivers.put(r, info);
    }

    @NotNull
    private Map<Receiver, ReceiverInfo> createSet() {
        final Map<Receiver, ReceiverInfo> map;
        // WeakHashMap keys make each subscription weak: a receiver held only here disappears after
        // collection, while its ReceiverInfo stays until the map expunges that entry.
        map = new WeakHashMap<Receiver, ReceiverInfo>();

        return map;
    }

    private void fireEvent(String event, Object... data) {

        if (StrUtils.isNullOrEmpty(event))
            return;

        final Map<Receiver, ReceiverInfo> receivers = getReceivers(event);
        if (receivers == null)
            return;

        // Each receiver gets its own posted runnable, so receivers on different Handlers may run
        // in parallel and one that throws does not block the others; WeakHashMap gives no
        // subscription order.
        for (final Map.Entry<Receiver, Events.ReceiverInfo> mapEntry : receivers.entrySet()) {
            if (mapEntry == null)
                return;

            final Receiver receiver = mapEntry.getKey();
            final Events.ReceiverInfo ri = mapEntry.getValue();
            if (receiver == null || ri == null)
                return;

            ri.onHandler.post(new Runnable() {

                @Override
                public void run() {

                    try {

                        // Thread-locals are set per call and cleared in finally, so
                        // EventsQueue.add called from inside onEvent captures this receiver and
                        // Handler, and code outside a dispatch sees null.
                        mCurrentEventHandler.set(ri.onHandler);
                        mCurrentEventReceiver.set(receiver);

                        receiver.onEvent(event, data);

                    } catch (Exception e) {

                        L.e(TAG, "fireEvent()", e);
                    } finally {

                        mCurrentEventHandler.set(null);
                        mCurrentEventReceiver.set(null);
                    }
                }
            });
        }
    }

    private Map<Receiver, ReceiverInfo> getReceivers(final String event) {
        final Map<Receiver, ReceiverInfo> receivers = mReceivers.get(event);

        return receivers;
    }

    private void removeReceiver(Receiver receiver) {

        // Visits every name ever registered, including those whose maps are now empty.
        for (String s : mReceivers.keySet()) {
            removeReceiver(s, receiver);
        }
    }

    private void removeReceiver(String event, Receiver receiver) {

        final Map<Receiver, ReceiverInfo> receivers = getReceivers(event);
        if (receivers != null) {

            receivers.remove(receiver);
        }
    }

    /**
     * Value stored per receiver and name: the Handler the receiver is called on.
     */
    private static class ReceiverInfo {

        final Handler onHandler;

        ReceiverInfo(Handler onHandler) {
            this.onHandler = onHandler;
        }
    }

    ///////////////// Implementation

    @Override
    public boolean handleMessage(Message msg) {

        // Consumes any plain Message passed to this callback without acting on it; posted
        // Runnables are run by the Handler directly and never reach here.
        return true;
    }

    /**
     * args is null when the event was fired without data, since fire(event) passes a null array.
     */
    public interface Receiver {

        /**
         * @param event Событие (имя)
         * @param args  Доп. параметры
         */
        void onEvent(@NotNull String event, @Nullable Object... args);
    }

    public interface ReceiverEx extends Receiver {

        /**
         * Вызов веера отложенных событий если они есть
         */
        void fireDeferred();
    }

    /**
     * Collects events raised while a receiver is dispatched and replays them to that receiver
     * later. All list changes run on mHandler, so add, removeEvents and fireAll take effect in
     * call order.
     */
    public static class EventsQueue {

        private static class Event {

            final String event;
            final Object[] args;

            /**
             * Weak references: at fireAll, an entry whose receiver was collected is skipped, and a
             * collected Handler is replaced by a fallback.
             */
            final Reference<Receiver> receiver;
            final Reference<Handler> onHandler;

            Event(String event, Object[] args, Receiver receiver, Handler onHandler) {

                this.event = event;
                this.args = args;
                this.receiver = new WeakReference<Receiver>(receiver);
                this.onHandler = onHandler != null ? new WeakReference<Handler>(onHandler) : null;
            }

            Handler getHandler() {

                return onHandler != null ? onHandler.get() : null;
            }

            Receiver getReceiver() {
                return receiver != null ? receiver.get() : null;
            }
        }

        private final LinkedList<Event> queue;
        /**
         * Names now in the queue, filled only when merging, so a repeated name is detected without
         * scanning.
         */
        private final Set<String> events;

        private final boolean mergeSameEvents;
        private final boolean preserveHandler;

        /**
         * @param mergeSameEvents   true - искать уже такие же собатия в очереди, false - складывать все события
         * @param preserveHandler   true - сохранять хендлер, false - хендлером будет по умолчанию {@link Events#mEventsHandler}
         */
        public EventsQueue(boolean mergeSameEvents, boolean preserveHandler) {

            this.queue = new LinkedList<Event>();
            this.events = new HashSet<String>();

            this.mergeSameEvents = mergeSameEvents;
            this.preserveHandler = preserveHandler;
        }

        public void add(String event) {

            add(event, Events.NULL_ARGS);
        }

        public void add(final String event, Object[] args) {

            if (StrUtils.isEmpty(event))
                return;

            final Events inst = Events.Holder.INSTANCE;

            // Receiver and Handler come from the thread-locals, so add must run inside an onEvent
            // dispatched by Events; elsewhere the receiver is null and fireAll skips the entry.
            final Event e = new Event(event, args, inst.mCurrentEventReceiver.get(), preserveHandler ? inst.mCurrentEventHandler.get() : null);

            inst.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Merging keeps one entry per name and moves it to the tail with the new args;
                    // for example, queue [a, b] plus a becomes [b, a]. The reverse scan removes
                    // the latest match.
                    if (mergeSameEvents) {

                        if (events.contains(e.event)) {

                            Iterator<Event> it = queue.descendingIterator();
                            while (it.hasNext()) {
                                if (e.event.equals(it.next().event)) {
                                    it.remove();
                                    break;
                                }
                            }
                        } else {

                            events.add(e.event);
                        }
                    }

                    queue.add(e);
                }
            });
        }

        ///// fire

        private void fireAll(@Nullable final Handler defaultHandler, @Nullable final Handler forcedHandler) {

            // Handler chosen for each entry: forcedHandler first, then the captured Handler, then
            // defaultHandler, then mEventsHandler.
            final Handler dh = defaultHandler == null ? Events.Holder.INSTANCE.mEventsHandler : defaultHandler;

            final Events inst = Events.Holder.INSTANCE;
            Events.Holder.INSTANCE.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // The index is cleared and the queue emptied after the loop, within one
                    // runnable on mHandler; an add posted meanwhile runs afterwards and starts a
                    // fresh queue.
                    events.clear();

                    for (final Event e : queue) {

                        final Receiver r = e.getReceiver();
                        if (r != null) {
                            Handler handler = forcedHandler != null ? forcedHandler : e.getHandler();
                            if (handler == null)
                                handler = dh;

                            final Handler finalH = handler;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        // The replay restores the thread-locals, so a receiver may
                                        // queue further events while it handles a replayed one.
                                        inst.mCurrentEventHandler.set(finalH);
                                        inst.mCurrentEventReceiver.set(r);

                                        r.onEvent(e.event, e.args);
                                    } catch (Exception ex) {
                                        L.e("fire event failed", ex);
                                    } finally {

                                        inst.mCurrentEventHandler.set(null);
                                        inst.mCurrentEventReceiver.set(null);
                                    }
                                }
                            });
                        }
                    }

                    queue.clear();
                }
            });
        }

        public void fireAll() {

            fireAll(null, null);
        }

        public void fireAllOnUi() {

            fireAll(null, Events.Holder.INSTANCE.mUiHandler);
        }

        public void fireAllOnHandler(@NotNull Handler handler) {

            fireAll(null, handler);
        }

        public void fireAll(@NotNull Handler defaultHandler) {

            fireAll(defaultHandler, null);
        }

        public void removeEvents(final String... events) {

            if (events == null || events.length == 0)
                return;

            Events.Holder.INSTANCE.mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Names are dropped from both the index and the queue, so a later add of the
                    // same name is not treated as a merge.
                    final Set<String> es = new HashSet<String>(events.length);

                    Collections.addAll(es, events);
                    EventsQueue.this.events.removeAll(es);

                    Iterator<Event> it = queue.iterator();
                    while (it.hasNext()) {
                        if (es.contains(it.next().event)) {
                            it.remove();
                        }
                    }
                }
            });
        }
    }

    public void dump() {

        // Runs on mHandler like every other registry access; names whose receivers have all been
        // collected are left out of the log.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                final StringBuilder out = new StringBuilder("dump:");

                for (String ev : mReceivers.keySet()) {

                    final Set<Receiver> receivers = getReceivers(ev).keySet();

                    StringBuilder sb = new StringBuilder();

                    sb.append("'").append(ev).append("':");

                    int c = 0;
                    for (Receiver r : receivers) {
                        if (r != null) {

                            sb.append(' ').append(r);
                            ++c;
                        }
                    }

                    if (c > 0)
                        out.append('\n').append(sb.toString());
                }

                L.d(TAG, out.toString());
            }
        });
    }
}
