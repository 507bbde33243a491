package tiny.lib.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by BillingHelper.requestPurchase to buy one product: runs the checkout for the
 * "product", "sku" and "payload" extras; BillingHelper finishes it when the purchase ends.
 */
public class BillingV3PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingHelper.createCheckout(this, getIntent().getStringExtra("product"), getIntent().getStringExtra("sku"),
                getIntent().getStringExtra("payload"), null, null);
    }
}
