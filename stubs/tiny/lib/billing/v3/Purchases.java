// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

import java.util.List;

public class Purchases {
    public final List<Purchase> list;

    public Purchases(List<Purchase> list) {
        this.list = list;
    }
}
