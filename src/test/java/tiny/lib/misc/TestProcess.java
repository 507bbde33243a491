package tiny.lib.misc;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * Application: this points ExFactory at the current one, as a new process would.
 */
public class TestProcess {
    public static void restart() {
        ExFactory.setContext(RuntimeEnvironment.getApplication());
    }
}
