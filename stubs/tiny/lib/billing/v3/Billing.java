// Stand-in for the app store's billing client (not the real library).
package tiny.lib.billing.v3;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app store's billing client: no store can be reached here. It answers from
 * the account's purchases, which nothing in the app adds to, so nothing is purchased; it reports
 * billing as unavailable and refuses every purchase. Answers are posted to the given handler,
 * and each request returns its id.
 */
public class Billing {
    public static boolean DEBUG;

    final Handler handler;
    /** The account's purchases by product ("inapp", "subs"). */
    final Map<String, List<Purchase>> purchases = new HashMap<String, List<Purchase>>();
    private final BillingRequests requests = new BillingRequests(this);

    public interface Configuration {
        String getPublicKey();

        Cache getCache();

        PurchaseVerifier getPurchaseVerifier();

        Inventory getFallbackInventory(Checkout checkout, java.util.concurrent.Executor onLoadExecutor);
    }

    public class RequestsBuilder {
        public BillingRequests create() {
            return requests;
        }
    }

    public Billing(Context context, Handler handler, Configuration configuration) {
        this.handler = handler;
    }

    public static Cache newCache() {
        return new Cache() {
        };
    }

    public static PurchaseVerifier newPurchaseVerifier(String publicKey) {
        return new PurchaseVerifier() {
        };
    }

    public RequestsBuilder newRequestsBuilder() {
        return new RequestsBuilder();
    }

    public BillingRequests getRequests() {
        return requests;
    }

    List<Purchase> purchases(String product) {
        if (!purchases.containsKey(product)) purchases.put(product, new ArrayList<Purchase>());
        return purchases.get(product);
    }

    /** Nothing is cached: every answer comes from the account's purchases. */
    public void removeCache(RequestType type) {
    }

    public long getSkusCacheAge(String product, List<String> skus) {
        return -1;
    }

    public void removeSkusCache(String product, List<String> skus) {
    }
}
