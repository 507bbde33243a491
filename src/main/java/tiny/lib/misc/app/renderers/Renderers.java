package tiny.lib.misc.app.renderers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ICursorRenderer;
import tiny.lib.misc.app.IExAdapter;
import tiny.lib.misc.app.IMatcher;
import tiny.lib.misc.app.IRenderer;
import tiny.lib.misc.utils.ExHandler;

/**
 * Implementation of various renderers for to easy using.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public final class Renderers {

    /**
     * Base generic implementation of {@link IRenderer} that can perform asynchronous operations on a background
     * thread. This version does not define cursor interface {@link tiny.lib.misc.app.ICursorRenderer}.
     */
    public static abstract class GenericRenderer<T> implements IRenderer<T> {
        /**
         * Internal message types. Background messages with what 1 and UI messages with what 2 are
         * consumed by the callbacks below and never reach handleMessage or handleUiMessage.
         */
        private static final int MSG_NEED_INVALIDATE = 1;
        private static final int MSG_INVALIDATE = 2;
        /**
         * Number from which will starts offset for user's message types
         */
        protected static final int MSG_FIRST_USER = 3;
        /**
         * Retry interval in milliseconds used whenever the listener answers NOT_NOW, on either
         * thread.
         */
        private static final long DEFAULT_INVALIDATE_DELAY = 300;
        /**
         * Static, so it holds handlers from every renderer instance. Weak references let this list
         * reach a handler without keeping it alive.
         */
        @NotNull
        private static List<WeakReference<ExHandler>> HANDLERS = new ArrayList<WeakReference<ExHandler>>();
        @Nullable
        private HandlerThread mThread;
        @Nullable
        private ExHandler mHandler;
        private Handler mUiHandler;
        private OnInvalidateListener mInvalidateListener;
        private long mInvalidateDelay = DEFAULT_INVALIDATE_DELAY;

        /**
         * Perform suspend of renderer work. Sends a pause to all handlers.
         */
        public void suspend() {
            // HANDLERS is shared, so this pauses the handlers of all renderers, not just this one.
            // Collected entries are skipped, and an exception from one handler does not stop the
            // rest.
            for (int i = 0; i < HANDLERS.size(); i++) {
                ExHandler item = HANDLERS.get(i).get();
                if (item != null) {
                    try {
                        item.pause();
                    }
                    catch (Exception e) {/*Silent*/}
                }
            }
        }

        /**
         * Perform resume of renderer work. Sends a resume to all handlers.
         */
        public void resume() {
            // Resumes every registered handler across all renderers, with the same skipping and
            // silencing rules as suspend.
            for (int i = 0; i < HANDLERS.size(); i++) {
                ExHandler item = HANDLERS.get(i).get();
                if (item != null) {
                    try {
                        item.resume();
                    }
                    catch (Exception e) {/*Silent*/}
                }
            }
        }

        /**
         * Implementation required method for invalidating item with defined position. Invalidation of item perform in
         * UI thread
         *
         * @param what     Item to invalidating
         * @param position Position of item
         */
        protected void onInValidateApproved(T what, int position) {
            // Runs on the background thread after the listener approves. The item is ignored here,
            // and only the position is forwarded to the UI thread.
            callInvalidateNow(position);
        }

        /**
         * Gets the delay of invalidation
         *
         * @return Delay value in milliseconds
         */
        protected long getInvalidateDelay() {
            return mInvalidateDelay;
        }

        /**
         * Set delay of invalidation
         *
         * @param value Delay in milliseconds
         */
        protected void setInvalidateDelay(long value) {
            // Takes effect on the next NOT_NOW retry. Messages already queued keep the delay they
            // were sent with.
            mInvalidateDelay = value;
        }

        /**
         * This method should to be invoked for perform final deallocation. Stops the background thread of the
         * renderer.
         */
        @SuppressWarnings("deprecation")
        public void finish() {
            // Quitting the looper drops its pending messages. The fields are cleared, so any later
            // post or getHandler call starts a fresh thread.
            if (mThread != null) {
                mThread.quit();
                mThread = null;
                mHandler = null;
            }
        }

        /**
         * Immediately post a {@link Runnable} to background thread.
         *
         * @param runnable {@link Runnable} to processing in asynchronous way
         */
        public void post(Runnable runnable) {
            getHandler().post(runnable);
        }

        /**
         * Posts a {@link Runnable} to background thread with delay.
         *
         * @param runnable {@link Runnable} to processing in asynchronous way
         * @param delayMs  delay before running in milliseconds
         */
        public void postDelayed(Runnable runnable, long delayMs) {
            getHandler().postDelayed(runnable, delayMs);
        }

        /**
         * Posts a {@link Message} to background thread with delay.
         *
         * @param msg     {@link Message} to processing in asynchronous way
         * @param delayMs delay before running in milliseconds
         */
        public void postDelayed(@NotNull Message msg, long delayMs) {
            getHandler().sendMessageDelayed(msg, delayMs);
        }

        /**
         * Posts a {@link Runnable} to UI thread.
         *
         * @param runnable {@link Runnable} to run in UI
         */
        public void postOnUI(Runnable runnable) {
            getUiHandler().post(runnable);
        }

        /**
         * Posts a {@link Runnable} to UI thread with delay.
         *
         * @param runnable {@link Runnable} to run in UI
         * @param delayMs  delay before running in milliseconds
         */
        public void postOnUIDelayed(Runnable runnable, long delayMs) {
            getUiHandler().postDelayed(runnable, delayMs);
        }

        /**
         * Posts a {@link Message} to UI thread with delay.
         *
         * @param msg     {@link Message} to processing in UI
         * @param delayMs delay before running in milliseconds
         */
        public void postOnUIDelayed(@NotNull Message msg, long delayMs) {
            getUiHandler().sendMessageDelayed(msg, delayMs);
        }

        /**
         * This method can be used by renderers to perform asynchronous operation for background thread
         */
        @Nullable
        protected Handler getHandler() {
            // The background thread is created lazily on first use. Once initThread has run,
            // mHandler is set.
            if (mThread == null) {
                initThread();
            }
            return mHandler;
        }

        /**
         * This method can be used by renderers to perform asynchronous operation for UI thread
         */
        protected Handler getUiHandler() {
            if (mUiHandler == null) {
                // The UI handler is bound to the looper from ExFactory, and its callback
                // intercepts MSG_INVALIDATE.
                mUiHandler = new Handler(ExFactory.getUiLooper(), new UiCallback(this));
            }
            return mUiHandler;
        }

        /**
         * This method should be implemented for processing {@link Message}
         *
         * @param msg {@link Message} to processing
         */
        protected void handleMessage(Message msg) {
        }

        /**
         * This method should be implemented for processing {@link Message}
         *
         * @param msg {@link Message} to processing
         */
        protected void handleUiMessage(Message msg) {
        }

        /**
         * Sends the invalidate signal
         *
         * @param position Position of item that needs update
         */
        protected void callInvalidateNow(int position) {
            // The position travels in arg1. Cache-wide operations pass -1 rather than a real
            // position.
            getUiHandler().sendMessage(getUiHandler().obtainMessage(MSG_INVALIDATE, position, 0, null));
        }

        /**
         * Sends the invalidate signal to UI with delay
         *
         * @param position Position of item that needs update
         * @param delay    Delay in milliseconds
         */
        protected void callInvalidate(int position, long delay) {
            getUiHandler().sendMessageDelayed(getUiHandler().obtainMessage(MSG_INVALIDATE, position, 0, null), delay);
        }

        /**
         * Request if item that stored in cache can be invalidate. Can be used for avoid of redundant invalidating when
         * item is not currently on screen view
         *
         * @param what     Item there needs invalidate
         * @param position Position of item
         */
        protected void callNeedInvalidate(T what, int position) {
            // Queued to the background thread, so the listener's onNeedToInvalidate is called
            // there, not on the UI thread. The item travels in msg.obj.
            getHandler().sendMessage(getHandler().obtainMessage(MSG_NEED_INVALIDATE, position, 0, what));
        }

        private void initThread() {
            if (mThread == null) {
                // The name is the class name followed by the hash code, so an instance of
                // MyRenderer with hash 12345 runs on "MyRenderer12345".
                mThread = new HandlerThread(getClass().getName() + hashCode(), Process.THREAD_PRIORITY_BACKGROUND);
                mThread.start();
                // getLooper blocks until the started thread has prepared its looper, so start must
                // come first.
                mHandler = new ExHandler(mThread.getLooper(), new OwnCallback(this));
                // Registered so that suspend and resume can reach this handler.
                HANDLERS.add(new WeakReference<ExHandler>(mHandler));
            }
        }

        /**
         * Sets listener for invalidation requests.<br>
         * <b>NOTE!</b> Invalidation must be controlled with listener, because is cannot called only when it suited.
         *
         * @param value Listener for invalidation
         */
        public void setOnNeedInvalidateListener(OnInvalidateListener value) {
            mInvalidateListener = value;
        }

        /**
         * By default, renderers of this type are always returns <b>0</b>
         */
        @Override
        public int getItemViewType(@NotNull IExAdapter<T> adapter, @NotNull T item, int position) {
            // Must stay below getViewTypeCount, so the only valid type is 0.
            return 0;
        }

        /**
         * By default, renderers of this type are always returns <b>1</b> view types
         */
        @Override
        public int getViewTypeCount(@NotNull IExAdapter<T> adapter) {
            return 1;
        }

        /**
         * Background-thread callback. It resolves MSG_NEED_INVALIDATE and passes every other
         * message on to the renderer.
         */
        private static class OwnCallback<T> implements Handler.Callback {
            private GenericRenderer<T> mRenderer;

            public OwnCallback(GenericRenderer<T> renderer) {
                mRenderer = renderer;
            }

            @Override
            public boolean handleMessage(@NotNull Message msg) {
                boolean result = true;
                switch (msg.what) {
                    case MSG_NEED_INVALIDATE: {
                        // Without a listener, the request is dropped and no invalidation follows.
                        if (mRenderer.mInvalidateListener != null) {
                            int invalidateState = mRenderer.mInvalidateListener.onNeedToInvalidate(msg.arg1);
                            // DONE approves the item. NOT_NOW retries after the invalidate delay.
                            // NOT_NEEDED and any other value drop the request.
                            if (invalidateState == OnInvalidateListener.DONE) {
                                //noinspection unchecked
                                mRenderer.onInValidateApproved((T) msg.obj, msg.arg1);
                            }
                            else if (invalidateState == OnInvalidateListener.NOT_NOW) {
                                // A new message is obtained because the one being handled is
                                // recycled after dispatch and must not be re-sent.
                                mRenderer.getHandler().sendMessageDelayed(
                                        mRenderer.getHandler().obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj),
                                        mRenderer.getInvalidateDelay());
                            }
                        }
                        break;
                    }
                    default:
                        mRenderer.handleMessage(msg);
                        // Returning false lets the ExHandler's own handleMessage run after the
                        // renderer's.
                        result = false;
                        break;
                }
                return result;
            }
        }

        /**
         * UI-thread callback. It resolves MSG_INVALIDATE and passes every other message to
         * handleUiMessage.
         */
        private static class UiCallback<T> implements Handler.Callback {
            private GenericRenderer<T> mRenderer;

            public UiCallback(GenericRenderer<T> renderer) {
                mRenderer = renderer;
            }

            @Override
            public boolean handleMessage(@NotNull Message msg) {
                boolean result = true;
                switch (msg.what) {
                    case MSG_INVALIDATE: {
                        // Without a listener, the state stays NOT_NEEDED, so nothing is
                        // invalidated or rescheduled.
                        int invalidateState = OnInvalidateListener.NOT_NEEDED;
                        if (mRenderer.mInvalidateListener != null) {
                            invalidateState = mRenderer.mInvalidateListener.onInvalidate(msg.arg1);
                            // One onInvalidate call answers every queued invalidation. Pending
                            // MSG_INVALIDATE messages for any position are removed, and their
                            // positions are discarded.
                            mRenderer.getUiHandler().removeMessages(msg.what);
                        }
                        if (invalidateState == OnInvalidateListener.NOT_NOW) {
                            mRenderer.getUiHandler().removeMessages(msg.what);
                            // Only the current position is retried after the delay, since all
                            // other pending invalidations were removed above.
                            mRenderer.getUiHandler().sendMessageDelayed(
                                    mRenderer.getUiHandler().obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj),
                                    mRenderer.getInvalidateDelay());
                        }
                        break;
                    }
                    default:
                        mRenderer.handleUiMessage(msg);
                        result = false;
                        break;
                }
                return result;
            }
        }
    }

    // The answer values are 0, 1 and 2. onNeedToInvalidate runs on the background thread and
    // onInvalidate runs on the UI thread.
    public static interface OnInvalidateListener {
        /**
         * Item not needed to invalidate now
         */
        int NOT_NEEDED = 0;
        /**
         * Item needs to invalidate, but not now
         */
        int NOT_NOW = 1;
        /**
         * Item needs to invalidate
         */
        int DONE = 2;

        /**
         * Listener invokes for allows item invalidate it. Returns DONE when item should be invalidate,
         * NOT_NEEDED when not needed to invalidate and NOT_NOW when not needed to invalidate in current moment. If return
         * NOT_NOW, listener will be called later.
         *
         * @param position Position of item
         * @return Value represents needed of invalidation
         */
        int onNeedToInvalidate(int position);

        /**
         * Listener invokes for an invalidate item that stored in cache. Returns DONE when item has been invalidated,
         * NOT_NEEDED when not needed to invalidate and NOT_NOW when not needed to invalidate in current moment. If return
         * NOT_NOW, listener will be called later.
         *
         * @param position Position of item
         * @return Value represents needed of invalidation
         */
        int onInvalidate(int position);
    }

    /**
     * Implementation of simple item cache for usage in item renderer pattern.
     */
    public static interface ICache {
        /**
         * Checks if item is invalid and not actual
         *
         * @param key Key of item in cache
         * @return True if invalid, else False
         */
        boolean isInvalid(Object key);

        /**
         * Invalidate item
         *
         * @param key Key of item in cache
         */
        void invalidate(Object key);

        /**
         * Invalidate all items
         */
        void invalidate();

        /**
         * Check if item in cache.
         *
         * @param key Key of item
         * @return True if item in cache, else false
         */
        boolean isCached(Object key);

        /**
         * Put item in cache
         *
         * @param key   Key of item
         * @param value Item that needs cache
         * @return True if item has been cached, else false
         */
        boolean put(Object key, Object value);

        /**
         * Gets item from cache
         *
         * @param key Key of item
         * @return Cached item, or null if specified key is not cached
         */
        @Nullable
        <T> T get(Object key);

        /**
         * Remove item from cache. If item with specified key is not exists in cache then nothing will do
         *
         * @param key Key of item
         */
        void clear(Object key);

        /**
         * Remove all items from cache
         */
        void clear();
    }

    /**
     * Simple implementation of cache using {@link HashMap} and synchronization
     */
    public static class GenericSyncHashMapCache implements ICache {
        /**
         * Guards both collections, so that a key's value and its invalid mark change together.
         */
        private final Object syncObject = new Object();
        private HashMap<Object, Object> itemCache = new HashMap<Object, Object>();
        /**
         * Keys marked stale. A key can be marked even if it has no cached value.
         */
        private Set<Object> needValidate = new HashSet<Object>();

        public boolean isInvalid(Object key) {
            synchronized (syncObject) {
                return needValidate.contains(key);
            }
        }

        public void invalidate(Object key) {
            synchronized (syncObject) {
                needValidate.add(key);
            }
        }

        public void invalidate() {
            synchronized (syncObject) {
                // Marks only the keys cached right now. Values put afterwards start out valid.
                needValidate.addAll(itemCache.keySet());
            }
        }

        public boolean isCached(Object key) {
            synchronized (syncObject) {
                return itemCache.containsKey(key);
            }
        }

        public boolean put(Object key, Object item) {
            synchronized (syncObject) {
                // Storing a value, including a replacement, clears the key's stale mark. This
                // always returns true.
                itemCache.put(key, item);
                needValidate.remove(key);
                return true;
            }
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public <T> T get(Object key) {
            synchronized (syncObject) {
                // Returns null both for a missing key and for a key stored with a null value.
                return (T) itemCache.get(key);
            }
        }

        public void clear(Object key) {
            synchronized (syncObject) {
                // Removing a key that is not cached is a no-op.
                itemCache.remove(key);
                needValidate.remove(key);
            }
        }

        @Override
        public void clear() {
            synchronized (syncObject) {
                itemCache.clear();
                needValidate.clear();
            }
        }
    }

    /**
     * The implementation of {@link GenericRenderer} that keeps rendered data in an {@link ICache}.
     *
     * @see GenericRenderer Renderer Base
     * @see ICursorRenderer Cursor Renderer
     */
    public static abstract class GenericCachedRenderer<T extends Object> extends GenericRenderer<T> {
        private ICache mCache;

        public GenericCachedRenderer() {
            // The default cache is a synchronized HashMap cache.
            this(new GenericSyncHashMapCache());
        }

        /**
         * @param value Cache used by this renderer
         */
        public GenericCachedRenderer(@NotNull ICache value) {
            mCache = value;
        }

        protected ICache getCache() {
            return mCache;
        }

        /**
         * Clears cache.
         */
        public void clearCache() {
            // The cache changes before the UI is told, so onInvalidate sees the new state. The
            // same order holds in the methods below.
            mCache.clear();
            callInvalidateNow(-1);
        }

        /**
         * Remove item from cache.
         *
         * @param key Key of item
         */
        public void clearCache(Object key) {
            mCache.clear(key);
            callInvalidateNow(-1);
        }

        /**
         * Adds item to cache
         *
         * @param key   Key of item
         * @param value Item that needs cache
         */
        public void putToCache(Object key, Object value) {
            // Unlike the clear and invalidate methods, this one sends no invalidate signal.
            mCache.put(key, value);
        }

        /**
         * Invalidates all items in cache.
         */
        public void invalidateCache() {
            mCache.invalidate();
            callInvalidateNow(-1);
        }

        /**
         * Invalidate item.
         *
         * @param key Key of item
         */
        public void invalidateCache(Object key) {
            mCache.invalidate(key);
            callInvalidateNow(-1);
        }

        /**
         * Checks, is item in cache invalidated
         *
         * @param key Key of item
         * @return True if item is invalidated, else false
         */
        protected boolean needValidate(Object key) {
            return mCache.isInvalid(key);
        }

        /**
         * Gets the cached item
         *
         * @param key Item's key
         * @return Cached item
         */
        @Nullable
        public <T> T getFromCache(Object key) {
            //noinspection unchecked
            return (T) mCache.get(key);
        }

        /**
         * Check if item cached.
         *
         * @param key Key of item
         * @return True if item in cache, else false
         */
        public boolean isInCache(Object key) {
            return mCache.isCached(key);
        }
    }

    public static abstract class GenericCursorRenderer<T extends Object> extends GenericRenderer {
    }

    /**
     * Renderer that also matches items; only {@link IMatcher.MatchKind#ANY} is handled.
     *
     * @param <T> The class of object representing data of cursor item
     */
    public static abstract class GenericCursorMatcher<T> extends GenericRenderer<T> implements IMatcher<T> {

        @Override
        public boolean matches(@NotNull T item, @Nullable String what, @NotNull MatchKind kind) {
            // Only MatchKind.ANY is evaluated. Every other kind returns false.
            boolean result = false;
            switch (kind) {
                case ANY: {
                    result = matchesAny(item, what);
                    break;
                }
            }
            return result;
        }

        protected abstract boolean matchesAny(@NotNull T item, @Nullable String what);
    }

    public static abstract class GenericMatcher<T> extends GenericRenderer<T> implements IMatcher<T> {

        @Override
        public boolean matches(@NotNull T what, @Nullable String query, @NotNull MatchKind kind) {
            // Only ANY reaches matchesAny. Other kinds return false.
            boolean result = false;
            switch (kind) {
                case ANY:
                    result = matchesAny(what, query);
                    break;
            }
            return result;
        }

        protected abstract boolean matchesAny(@NotNull T what, @Nullable String query);
    }

    public static abstract class GenericCachedCursorMatcher<T> extends GenericCachedMatcher<T> implements ICursorRenderer<T> {
    }

    /**
     * The generic implementation of cached {@link ICursorRenderer}.
     *
     * @param <T> Encapsulation object of cursor item
     * @see GenericCachedRenderer For use with data source like List, Set, Map and Arrays
     */
    public static abstract class GenericCachedCursorRenderer<T> extends GenericCachedRenderer<T> implements ICursorRenderer<T> {

    }

    public static abstract class GenericCachedMatcher<T> extends GenericCachedRenderer<T> implements IMatcher<T> {

        @Override
        public boolean matches(@NotNull T what, @Nullable String query, @NotNull MatchKind kind) {
            // Only ANY reaches matchesAny. Other kinds return false.
            boolean result = false;
            switch (kind) {
                case ANY:
                    result = matchesAny(what, query);
                    break;

            }
            return result;
        }

        protected abstract boolean matchesAny(@NotNull T what, @Nullable String query);
    }
}
