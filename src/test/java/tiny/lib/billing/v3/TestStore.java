package tiny.lib.billing.v3;

import tiny.lib.billing.BillingHelper;

/** Test code alone: records an in-app purchase in the billing stand-in's account. */
public class TestStore {
    public static void buy(String sku) {
        BillingHelper.getBilling().purchases("inapp").add(new Purchase(sku, Purchase.State.PURCHASED));
    }

    public static void refundAll() {
        BillingHelper.getBilling().purchases.clear();
    }
}
