// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the billing client's requests (see Billing): each answer is posted, and the request's id returned. */
public class BillingRequests {
    private final Billing billing;
    private int nextId;

    BillingRequests(Billing billing) {
        this.billing = billing;
    }

    private int post(Runnable answer) {
        billing.handler.post(answer);
        return nextId++;
    }

    private <R> int unavailable(final RequestListener<R> listener) {
        // Each request routed here fails with BILLING_UNAVAILABLE, where the real client asks the
        // store.
        return post(() -> listener.onError(ResponseCodes.BILLING_UNAVAILABLE, new Exception("billing unavailable")));
    }

    public int getPurchasesCached(String product, RequestListener<Purchases> listener) {
        return getPurchases(product, null, listener);
    }

    public int getPurchases(String product, String continuationToken, final RequestListener<Purchases> listener) {
        // Reads only the in-memory purchases map, never the store, and the continuationToken is
        // ignored.
        final Purchases result = new Purchases(new ArrayList<Purchase>(billing.purchases(product)));
        return post(() -> listener.onSuccess(result));
    }

    public Boolean isPurchasedFromCache(String product, String sku) {
        for (Purchase p : billing.purchases(product)) {
            if (p.sku.equals(sku) && p.state == Purchase.State.PURCHASED) return true;
        }
        return false;
    }

    public int isPurchased(String product, String sku, final RequestListener<Boolean> listener) {
        final boolean result = isPurchasedFromCache(product, sku);
        return post(() -> listener.onSuccess(result));
    }

    public int purchase(String product, String sku, String payload, PurchaseFlow flow) {
        return unavailable(flow.listener);
    }

    public int consume(String token, RequestListener<Object> listener) {
        return unavailable(listener);
    }

    public int isBillingSupported(String product, RequestListener<Object> listener) {
        return unavailable(listener);
    }

    public int getSkus(String product, List<String> skus, RequestListener<Skus> listener) {
        return unavailable(listener);
    }
}
