package tiny.lib.misc.utils;

import tiny.lib.misc.ExFactory;

/** A task for ExExecutor.submitCached that can hand work back to the UI thread. */
public abstract class ExRunnable implements Runnable {
    protected void onUiThread(Runnable runnable) {
        ExFactory.runOnUiThread(runnable);
    }
}
