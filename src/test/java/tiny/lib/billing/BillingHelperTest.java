/*
 * Tests BillingHelper where billing is unavailable: a purchase request starts
 * BillingV3PurchaseActivity with the sku, which reports BILLING_UNAVAILABLE to observers, shows a
 * toast and finishes, and a billing check reports unsupported and then answers from its cache.
 * Observers made by observe() append to heard, and each test unregisters its own observer, since a
 * registration outlives the test.
 */
package tiny.lib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tiny.lib.billing.helper.AbstractBillingObserver;
import tiny.lib.billing.v3.TestStore;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * JUnit makes a new instance of the class for each test, so this list starts empty every time.
     */
    final List<String> heard = new ArrayList<String>();

    @After
    public void refund() {
        // Clears purchases added by TestStore.buy, which would otherwise carry into the next test.
        TestStore.refundAll();
    }

    AbstractBillingObserver observe(Activity activity) {
        AbstractBillingObserver observer = new AbstractBillingObserver(activity) {
            @Override
            public void onRequestPurchaseResponse(String product, BillingHelper.ResponseCode code) {
                heard.add(product + " " + code);
            }

            @Override
            public void onBillingChecked(boolean supported) {
                heard.add("billing " + supported);
            }
        };
        BillingHelper.registerObserver(observer);
        return observer;
    }

    @Test
    public void aPurchaseEndsAsBillingUnavailableAndObserversHearIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbstractBillingObserver observer = observe(activity);
        assertFalse(BillingHelper.isPurchased("adsfree"));

        BillingHelper.requestPurchase("adsfree");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingV3PurchaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("adsfree", started.getStringExtra("sku"));
        ActivityController<BillingV3PurchaseActivity> purchase =
                Robolectric.buildActivity(BillingV3PurchaseActivity.class, started).setup();
        // Runs the main looper's pending work so the response reaches the observer before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The observer's first argument is the product type inapp, not the sku.
        assertEquals("[inapp BILLING_UNAVAILABLE]", heard.toString());
        assertTrue(purchase.get().isFinishing());
        assertEquals("Billing unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingHelper.isPurchased("adsfree"));
        BillingHelper.unregisterObserver(observer);
    }

    @Test
    public void billingIsReportedUnsupportedAndNothingIsPurchased() {
        AbstractBillingObserver observer = observe(null);
        BillingHelper.checkBillingSupported();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[billing false]", heard.toString());
        // Once the check has finished, calling it again returns the cached answer, FALSE.
        assertEquals(Boolean.FALSE, BillingHelper.checkBillingSupported());

        final List<Boolean> answers = new ArrayList<Boolean>();
        // Clearing the cache makes the next isAnyPurchased call ask again and answer through its
        // callback.
        BillingHelper.resetPurchasesAndSubscribesCache();
        BillingHelper.isAnyPurchased(new BillingHelper.AnyPurchasedCallback() {
            public void onRequestDone(boolean isAnyPurchased) {
                answers.add(isAnyPurchased);
            }
        });
        // a second request while the first is on its way only waits for the same answer
        BillingHelper.isAnyPurchased(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false]", answers.toString());
        // After the answer has come, the call returns the cached FALSE directly, even with a null
        // callback.
        assertEquals(Boolean.FALSE, BillingHelper.isAnyPurchased(null));

        // bought by test code alone
        TestStore.buy("adsfree");
        // isPurchased reads the recorded purchases without any looper work, so a purchase added by
        // test code shows at once, and only for its own sku.
        assertTrue(BillingHelper.isPurchased("adsfree"));
        assertFalse(BillingHelper.isPurchased("other"));
        BillingHelper.unregisterObserver(observer);
    }
}
