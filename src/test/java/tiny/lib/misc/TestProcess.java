package tiny.lib.misc;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * Application: this points ExFactory at the current one and forgets the billing observers and
 * answers of earlier tests, as a new process would.
 */
public class TestProcess {
    public static void restart() {
        ExFactory.setContext(RuntimeEnvironment.getApplication());
        try {
            java.lang.reflect.Field inst = Class.forName("tiny.lib.billing.BillingHelper$H").getDeclaredField("inst");
            inst.setAccessible(true);
            Object billing = inst.get(null);
            java.lang.reflect.Field observers = billing.getClass().getDeclaredField("observers");
            observers.setAccessible(true);
            ((java.util.List<?>) observers.get(billing)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        tiny.lib.billing.BillingHelper.resetPurchasesAndSubscribesCache();
    }
}
