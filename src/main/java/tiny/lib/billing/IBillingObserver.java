package tiny.lib.billing;

import android.app.Activity;

/** Hears BillingHelper's answers; registered with BillingHelper.registerObserver. */
public interface IBillingObserver {
    void onPurchaseStateChanged(String sku, BillingHelper.PurchaseState state, boolean fromCache);

    void onPurchasesChanged();

    void onRequestPurchaseResponse(String product, BillingHelper.ResponseCode code);

    /** The activity a purchase page opens over, or null. */
    Activity getBuyPageBaseActivity();

    void onBillingChecked(boolean supported);

    void onSubscriptionChecked(boolean supported);
}
