package tiny.lib.misc.app;

/** An activity that ExActivityStack tracks. */
public interface IMiscActivity {
    int getActivityInstanceId();

    boolean isDestroyed();

    boolean isPaused();
}
