/*
 * Subclasses override only the callbacks they need. getBuyPageBaseActivity returns the activity
 * given at construction as it is; the constructor does not check it for null.
 */
package tiny.lib.billing.helper;

import android.app.Activity;

import tiny.lib.billing.BillingHelper;
import tiny.lib.billing.IBillingObserver;

/** An observer bound to an activity, over which purchase pages open; every answer is ignored until overridden. */
public abstract class AbstractBillingObserver implements IBillingObserver {
    /**
     * Held for the observer's whole life and never replaced.
     */
    private final Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseStateChanged(String sku, BillingHelper.PurchaseState state, boolean fromCache) {
    }

    @Override
    public void onPurchasesChanged() {
    }

    @Override
    public void onRequestPurchaseResponse(String product, BillingHelper.ResponseCode code) {
    }

    @Override
    public Activity getBuyPageBaseActivity() {
        return activity;
    }

    @Override
    public void onBillingChecked(boolean supported) {
    }

    @Override
    public void onSubscriptionChecked(boolean supported) {
    }
}
