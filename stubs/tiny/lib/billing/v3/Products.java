// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The skus a checkout may buy, by product. */
public class Products {
    final Map<String, List<String>> skus = new HashMap<String, List<String>>();

    public static Products create() {
        return new Products();
    }

    public Products add(String product, List<String> skus) {
        this.skus.put(product, skus);
        return this;
    }
}
