// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

public class ActivityCheckout extends Checkout {
    ActivityCheckout(Billing billing) {
        super(billing);
    }

    /** The stand-in is ready at once. */
    public void whenReady(Listener listener) {
        listener.onReady(billing.getRequests());
    }

    public PurchaseFlow createOneShotPurchaseFlow(RequestListener<Purchase> listener) {
        return new PurchaseFlow(listener);
    }

    public void stop() {
    }
}
