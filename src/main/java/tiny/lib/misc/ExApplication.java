/*
 * Sets up the process once and passes configuration and memory events on to registered listeners.
 * The static init installs the log's exception handler, gives ExFactory the application context,
 * creates the UI handler and then calls onInit on the application. onCreate runs init first and
 * calls onAfterCreate last. Each hook sets a static flag that is checked right after the call, so
 * an override that skips super throws a RuntimeException. Listeners sit in a set backed by a
 * WeakHashMap, so registering one does not keep it alive.
 */
package tiny.lib.misc;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

import tiny.lib.log.L;
import tiny.lib.misc.compat.v14.CompCallbacks;
import tiny.lib.misc.compat.v9.CollectionsCompat;

/**
 * onMethods - for implement in inheritors
 */
public class ExApplication extends Application {
    /**
     * Set by the first init call, so every later call, including the one from onCreate, does
     * nothing.
     */
    private static boolean initizalized = false;
    private static boolean _onInitCalled = false;
    private static boolean _onAfterCreateCalled = false;
    @NotNull
    private Set<CompCallbacks> compListeners = CollectionsCompat.newSetFromMap(
            new WeakHashMap<CompCallbacks, Boolean>());

    /**
     * Any context works because only its application context is used. onInit runs only when that
     * application context is an ExApplication.
     */
    public static void init(@NotNull Context anyContext) {
        if (!initizalized) {
            initizalized = true;
            Context appContext = anyContext.getApplicationContext();
            L.setExceptionHandler(appContext, null);
            ExFactory.setContext(appContext);
            ExFactory.createUiHandler();
            if (appContext instanceof ExApplication) {
                ((ExApplication) appContext).onInit();
                if (!_onInitCalled)
                    throw new RuntimeException("You miss to call ExApp.onInit()");
            }
        }
    }

    /**
     * Called from {@link #init(Context)} after ExFactory is set up, before onCreate().
     * Overrides must call super.
     */
    protected void onInit() {
        _onInitCalled = true;
    }

    /**
     * Called at the end of onCreate(). Overrides must call super.
     */
    protected void onAfterCreate() {
        _onAfterCreateCalled = true;
    }

    @Override
    public void onCreate() {
        // If init was already called from elsewhere with another context, this call returns at
        // once.
        init(this);
        super.onCreate();

        onAfterCreate();
        if (!_onAfterCreateCalled)
            throw new RuntimeException("You miss to call ExApp.onAfterCreate()");
    }

    protected void registerCompCallbacks(CompCallbacks listener) {
        compListeners.add(listener);
    }

    protected void unregisterCompCallbacks(CompCallbacks listener) {
        compListeners.remove(listener);
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Listeners whose objects have been collected drop out of the weak set. The null check
        // skips any null entry.
        for (CompCallbacks c : compListeners)
            if (c != null)
                c.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Below API 14 the platform has no onTrimMemory callback, so low memory is passed on as
        // TRIM_MEMORY_COMPLETE. On 14 and up, listeners only get it through onTrimMemory, so they
        // are not told twice.
        if (Build.VERSION.SDK_INT < 14) {
            for (CompCallbacks c : compListeners)
                if (c != null) c.onTrimMemory(TRIM_MEMORY_COMPLETE);
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        for (CompCallbacks c : compListeners)
            if (c != null)
                c.onTrimMemory(level);
    }
}
