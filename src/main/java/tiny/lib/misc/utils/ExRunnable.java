package tiny.lib.misc.utils;

/** A task for ExExecutor.submitCached. */
public interface ExRunnable extends Runnable {
}
