package tiny.lib.billing;

import tiny.lib.billing.v3.Purchases;

/** An observer that also gets the whole purchase list and consume results. */
public interface IBillingPurchasesObserver extends IBillingObserver {
    void onPurchasesList(Purchases list);

    void onPurchaseConsume(String token, boolean success);
}
