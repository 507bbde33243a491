// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

public class Purchase {
    public enum State {
        PURCHASED, CANCELLED, REFUNDED, EXPIRED
    }

    public final String sku;
    public final State state;

    public Purchase(String sku, State state) {
        this.sku = sku;
        this.state = state;
    }
}
