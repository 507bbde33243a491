// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

import android.app.PendingIntent;

/** One purchase: its listener hears how it ends. */
public class PurchaseFlow {
    final RequestListener<Purchase> listener;
    RequestListener<PendingIntent> beforePurchaseListener;

    PurchaseFlow(RequestListener<Purchase> listener) {
        this.listener = listener;
    }

    public void setBeforePurchaseListener(RequestListener<PendingIntent> listener) {
        this.beforePurchaseListener = listener;
    }
}
