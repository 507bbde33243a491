// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

import android.app.Activity;

public class Checkout {
    public interface Listener {
        void onReady(BillingRequests requests);

        void onReady(BillingRequests requests, String product, boolean billingSupported);
    }

    final Billing billing;

    Checkout(Billing billing) {
        this.billing = billing;
    }

    public static ActivityCheckout forActivity(Activity activity, Billing billing, Products products) {
        return new ActivityCheckout(billing);
    }
}
