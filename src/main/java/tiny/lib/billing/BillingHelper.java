/*
 * Wraps one shared Billing instance behind static methods. They answer whether anything is
 * purchased or subscribed, check single SKUs, check whether in-app billing and subscriptions are
 * supported, and start purchases. Results of asynchronous requests are kept in singleton fields,
 * where null means not yet known, and are pushed to observers held by weak references. Callbacks
 * waiting on a load are queued in static lists and drained when the in-flight request ends; a
 * request id of -1 marks that nothing is in flight. Purchases go to an app hook, to a purchase
 * activity started by intent, or to an ActivityCheckout that updates caches and observers when the
 * flow ends.
 */
package tiny.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.billing.v3.ActivityCheckout;
import tiny.lib.billing.v3.Billing;
import tiny.lib.billing.v3.BillingRequests;
import tiny.lib.billing.v3.Cache;
import tiny.lib.billing.v3.Checkout;
import tiny.lib.billing.v3.Inventory;
import tiny.lib.billing.v3.Products;
import tiny.lib.billing.v3.Purchase;
import tiny.lib.billing.v3.PurchaseFlow;
import tiny.lib.billing.v3.PurchaseVerifier;
import tiny.lib.billing.v3.Purchases;
import tiny.lib.billing.v3.RequestListener;
import tiny.lib.billing.v3.RequestType;
import tiny.lib.billing.v3.ResponseCodes;
import tiny.lib.billing.v3.Skus;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.app.ExActivityStack;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StrUtils;

public class BillingHelper {
	private static final String TAG = "NewBillingHelper";
	
	/**
	 * Writes the static Billing.DEBUG field, so it is not tied to the singleton and can be called
	 * before the singleton exists.
	 */
	public static void setDebug(boolean debug) {
		Billing.DEBUG = debug;
	}
	
	public static enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED, EXPIRED;
		
		/**
		 * CANCELLED (double L) becomes CANCELED, and any state the switch does not list also falls
		 * through to CANCELED.
		 */
		static PurchaseState fromState(Purchase.State state) {
			switch (state) {
			case CANCELLED:
				return CANCELED;
			case PURCHASED:
				return PURCHASED;
			case EXPIRED:
				return EXPIRED;
			case REFUNDED:
				return REFUNDED;
			}
			return PurchaseState.CANCELED;
		}
	}
	
	public static enum ResponseCode {
		OK(0),
		
		USER_CANCELED(1),
		ACCOUNT_ERROR(2),
		BILLING_UNAVAILABLE(3),
		ITEM_UNAVAILABLE(4),
		DEVELOPER_ERROR(5),
		ERROR(6),
		ITEM_ALREADY_OWNED(7),
		ITEM_NOT_OWNED(8),

		SERVICE_NOT_CONNECTED(10000),
		EXCEPTION(10001),
		WRONG_SIGNATURE(10002),
		NULL_INTENT(10003),
		NULL_BUNDLE(10004);
		
		public final int id;
		
		ResponseCode(int id) {
			this.id= id;
		}
		
		/**
		 * Does a linear scan over values(); an unknown code such as 9 or -1 maps to ERROR instead
		 * of throwing, unlike the built-in valueOf(String).
		 */
		public static ResponseCode valueOf(int code) {
			for (ResponseCode c: ResponseCode.values()) {
				if (c.id == code) return c;
			}
			return ResponseCode.ERROR;
		}
	}
	
	/**
	 * Gets the result of isAnyPurchased or isAnySubscribed, either at once when the value is
	 * cached or when the queued request finishes.
	 */
	public static interface AnyPurchasedCallback {
		public void onRequestDone(boolean isAnyPurchased);
	}
	
	/**
	 * On a failed load, callbacks of this type get onRequestFailed with the error code, while
	 * plain callbacks get onRequestDone with the stored value or false.
	 */
	public static interface AnyPurchasedCallback2 extends AnyPurchasedCallback {
		public void onRequestFailed(int responseCode);
	}
	
	/**
	 * Does nothing by default; the app may supply a subclass, which ExFactory.getImplObject looks
	 * up each time a hook is needed. A false or null return means "use built-in behaviour": the
	 * purchase activity is launched, the billing cache is queried, or the library's default Cache
	 * and PurchaseVerifier are used.
	 */
	public static class BillingHooksBase {
		public boolean requestPurchase(String productId, String sku) {
			return false;
		}
		public Boolean isPurchased(String productId, String sku) {return null;}
		
		public Cache newCache() {return null;}
		public PurchaseVerifier newPurchaseVerifier(String publicKey) {return null;}
		
		/**
		 * If a subclass returns null here, requestPurchase still falls back to
		 * BillingV3PurchaseActivity.
		 */
		public Class<? extends BillingV3PurchaseActivity> getPurchaseActivityClass() {return BillingV3PurchaseActivity.class;}
	}
	
	/**
	 * Holds callbacks waiting on an in-flight inapp or subs load. Each list is guarded by
	 * synchronizing on itself and is emptied in one step when its request ends.
	 */
	private static final LinkedList<AnyPurchasedCallback> anyPurchasedCallbacks = new LinkedList<AnyPurchasedCallback>();
	private static final LinkedList<AnyPurchasedCallback> anySubscribedCallbacks = new LinkedList<AnyPurchasedCallback>();
	
	private final Billing billing;
	private final BillingRequests requests;
	
	/**
	 * Set only by setIgnoreTestSkus; when true, SKUs starting with "android.test" are skipped when
	 * the any-purchased flags are computed and in createCheckout.
	 */
	private boolean ignoreTestSkus;
	/**
	 * Null means unknown. Loads, checkout flows, isPurchased hits and unsupported-billing results
	 * set these; resetPurchasesAndSubscribesCache sets them back to null.
	 */
	private Boolean isAnyPurchased;
	private Boolean isAnySubscribed;
	private Boolean isBillingSupported;
	private Boolean isSubscriptionSupported;
	
	/**
	 * Each holds the id of an in-flight request, with -1 meaning none; while it is >= 0, further
	 * calls return null instead of issuing a duplicate request.
	 */
	private int isSubscriptionsSupportedRequestId= -1;
	private int isBillingSupportedRequestId= -1;
	private int getPurchasesRequestId= -1;
	private int getSubscribesRequestId= -1;
	
	/**
	 * Maps SKU to Purchase for flows completed through createCheckout; the synchronized wrapper
	 * makes each single get, put or remove atomic.
	 */
	private Map<String,Purchase> checkoutPurchasesCache= Collections.synchronizedMap(new HashMap<String,Purchase>());
	
	/**
	 * Weak references keep registration from holding an observer such as an Activity alive;
	 * cleared entries are pruned lazily. Guarded by synchronizing on the list.
	 */
	private final LinkedList<WeakReference<IBillingObserver>> observers;
	
	/**
	 * Copies the live observers under the lock and prunes cleared references on the way. Callers
	 * then notify outside the lock, unaffected by observers that register or unregister meanwhile.
	 */
	private static List<IBillingObserver> getActualObservers() {
		List<IBillingObserver> target;
		synchronized (H.inst.observers) {
			target= new ArrayList<IBillingObserver>(H.inst.observers.size());
			for (Iterator<WeakReference<IBillingObserver>> it= H.inst.observers.iterator(); it.hasNext();) {
				WeakReference<IBillingObserver> wo= it.next();
				IBillingObserver o= wo.get();
				if (o != null) target.add(o);
				else it.remove();
			}
		}
		return target;
	}
	
	/**
	 * The JVM initializes this holder, and so builds the singleton, on the first access to H.inst,
	 * and does it only once.
	 */
	static class H {
		static final BillingHelper inst= new BillingHelper();
	}
	
	/**
	 * Each configuration getter asks the app's hooks every time Billing calls it, so hook objects
	 * are not stored here.
	 */
	private BillingHelper() {
		Handler h= ExFactory.getUiHandler();
		this.billing= new Billing(ExFactory.getContext(), h, new Billing.Configuration() {
			@Override
			@NotNull
			public String getPublicKey() {
				// The key comes from the app's IBillingConfiguration implementation, found through
				// ExFactory.
				return ExFactory.getImplObject(IBillingConfiguration.class).getPublicKey();
			}
			
			@Override
			@Nullable
			public Cache getCache() {
				// A hook returning null selects the library's default cache.
				Cache ret= ExFactory.getImplObject(BillingHooksBase.class).newCache();
				if (ret == null) ret= Billing.newCache();
				return ret;
			}
			
			@Override
			@NotNull
			public PurchaseVerifier getPurchaseVerifier() {
				String pubKey= getPublicKey();
				// The key is read through getPublicKey, so the hook and the default verifier get
				// the same configured key.
				PurchaseVerifier ret= ExFactory.getImplObject(BillingHooksBase.class).newPurchaseVerifier(pubKey);
				if (ret == null) ret= Billing.newPurchaseVerifier(pubKey);
				return ret;
			}
			
			@Override
			@Nullable
			public Inventory getFallbackInventory(@NotNull Checkout checkout, @NotNull Executor onLoadExecutor) {
				// No fallback inventory is offered to checkouts.
				return null;
			}
		});
		
		this.observers= new LinkedList<WeakReference<IBillingObserver>>();
		this.requests= this.billing.newRequestsBuilder().create();
	}
	
	public static Billing getBilling() {
		return H.inst.billing;
	}
	
	/**
	 * Clears both flags so the next query issues a fresh request, and drops Billing's cached
	 * GET_PURCHASES entries so that request is not answered from old data. Supported flags and
	 * checkoutPurchasesCache are kept.
	 */
	public static void resetPurchasesAndSubscribesCache() {
		H.inst.isAnySubscribed= null;
		H.inst.isAnyPurchased= null;
		H.inst.billing.removeCache(RequestType.GET_PURCHASES);
	}
	
	/**
	 * Returns the known value at once and also calls cb with it. Otherwise it queues cb, starts at
	 * most one inapp load, and returns the field read again, which is null unless a result already
	 * arrived.
	 */
	public static Boolean isAnyPurchased(@Nullable final AnyPurchasedCallback cb) {
		if (H.inst.isAnyPurchased != null) {
			if (cb != null) cb.onRequestDone(H.inst.isAnyPurchased);
			return H.inst.isAnyPurchased;
		}
		
		// Queuing comes before the in-flight check, so a second caller during a pending load is
		// still notified when it completes.
		if (cb != null) {
			synchronized (anyPurchasedCallbacks) {
				anyPurchasedCallbacks.add(cb);
			}
		}
		if (H.inst.getPurchasesRequestId >= 0) return null;
		
		H.inst.getPurchasesRequestId= H.inst.requests.getPurchasesCached("inapp", new RequestListener<Purchases>() {
			@Override
			public void onSuccess(@NotNull Purchases result) {
				boolean isAnyPurchased= false;
				boolean ignoreTestSkus= H.inst.ignoreTestSkus;
				// Example: with ignoreTestSkus on, the list [android.test.purchased PURCHASED,
				// premium CANCELLED] gives false, because the test SKU is skipped and premium is
				// not PURCHASED.
				for (Purchase p: result.list) {
					if (ignoreTestSkus && p.sku.startsWith("android.test")) continue;
					if (p.state == Purchase.State.PURCHASED) {
						isAnyPurchased= true;
						break;
					}
				}
				H.inst.isAnyPurchased= isAnyPurchased;
				H.inst.getPurchasesRequestId= -1;
				// Each observer gets every purchase, test SKUs included, flagged true, then one
				// onPurchasesChanged. Only IBillingPurchasesObserver instances also receive the
				// whole list.
				for (IBillingObserver o: getActualObservers()) {
					for (Purchase p: result.list) {
						o.onPurchaseStateChanged(p.sku, PurchaseState.fromState(p.state), true);
					}
					o.onPurchasesChanged();
					if (o instanceof IBillingPurchasesObserver) ((IBillingPurchasesObserver)o).onPurchasesList(result);
				}
				
				// Code 0 takes the success branch, so every queued callback gets onRequestDone
				// with the stored flag.
				invokeCallbacks(true, 0);
			}
			
			// Copies and clears the queue under the lock, then runs callbacks outside it, so a
			// callback may call isAnyPurchased again and be queued afresh.
			private void invokeCallbacks(boolean isAnyPurchased, int responseCode) {
				AnyPurchasedCallback[] cbs= null;
				
				synchronized (anyPurchasedCallbacks) {
					if (!anyPurchasedCallbacks.isEmpty()) cbs= anyPurchasedCallbacks.toArray(new AnyPurchasedCallback[anyPurchasedCallbacks.size()]);
					anyPurchasedCallbacks.clear();
				}
				if (cbs != null) {
					// After a failed first load the field is still null, so plain callbacks
					// receive false.
					boolean v= H.inst.isAnyPurchased == null ? false : H.inst.isAnyPurchased;
					if (responseCode != 0) {
						for (AnyPurchasedCallback cb: cbs) {
							if (cb instanceof AnyPurchasedCallback2) {
								((AnyPurchasedCallback2)cb).onRequestFailed(responseCode);
							} else {
								cb.onRequestDone(v);
							}
						}
					} else {
						for (AnyPurchasedCallback cb: cbs) {
							cb.onRequestDone(v);
						}
					}
				}
			}
			
			@Override
			public void onError(int response, @NotNull Exception e) {
				// Clearing the id lets a later call retry; isAnyPurchased stays as it was,
				// typically null.
				H.inst.getPurchasesRequestId= -1;
				invokeCallbacks(false, response);
			}
		});
		return H.inst.isAnyPurchased;
	}
	
	/**
	 * Fetches inapp purchases and forwards the list only to IBillingPurchasesObserver instances.
	 * Flags and request ids are untouched, so calls are not deduplicated and errors are dropped.
	 */
	public static void requestAllPurchases() {
		H.inst.requests.getPurchases("inapp", null, new RequestListener<Purchases>() {
			
			@Override
			public void onSuccess(@NotNull Purchases result) {
				for (IBillingObserver o: getActualObservers()) {
					if (o instanceof IBillingPurchasesObserver) ((IBillingPurchasesObserver)o).onPurchasesList(result);
				}
			}
			
			@Override
			public void onError(int response, @NotNull Exception error) {
			}
		});
	}
	
	/**
	 * Follows the same scheme as isAnyPurchased but for "subs", with its own queue, flag and
	 * request id; observers do not get onPurchasesList here.
	 */
	public static Boolean isAnySubscribed(@Nullable final AnyPurchasedCallback cb) {
		if (H.inst.isAnySubscribed != null) {
			if (cb != null) cb.onRequestDone(H.inst.isAnySubscribed);
			return H.inst.isAnySubscribed;
		}
		
		if (cb != null) {
			synchronized (anySubscribedCallbacks) {
				anySubscribedCallbacks.add(cb);
			}
		}
		if (H.inst.getSubscribesRequestId >= 0) return null;
		
		H.inst.getSubscribesRequestId= H.inst.requests.getPurchasesCached("subs", new RequestListener<Purchases>() {
			@Override
			public void onSuccess(@NotNull Purchases result) {
				boolean isAnySubscribed= false;
				boolean ignoreTestSkus= H.inst.ignoreTestSkus;
				for (Purchase p: result.list) {
					if (ignoreTestSkus && p.sku.startsWith("android.test")) continue;
					if (p.state== Purchase.State.PURCHASED) {
						isAnySubscribed= true;
						break;
					}
				}
				H.inst.isAnySubscribed= isAnySubscribed;
				H.inst.getSubscribesRequestId= -1;
				for (IBillingObserver o: getActualObservers()) {
					for (Purchase p: result.list) {
						o.onPurchaseStateChanged(p.sku, PurchaseState.fromState(p.state), true);
					}
					o.onPurchasesChanged();
				}
				
				invokeCallbacks(true, 0);
			}
			
			// Snapshot-then-call as in the purchases variant, reading isAnySubscribed for the
			// delivered value.
			private void invokeCallbacks(boolean isAnyPurchased, int responseCode) {
				AnyPurchasedCallback[] cbs= null;
				
				synchronized (anySubscribedCallbacks) {
					if (!anySubscribedCallbacks.isEmpty()) cbs= anySubscribedCallbacks.toArray(new AnyPurchasedCallback[anySubscribedCallbacks.size()]);
					anySubscribedCallbacks.clear();
				}
				if (cbs != null) {
					boolean v= H.inst.isAnySubscribed == null ? false : H.inst.isAnySubscribed;
					if (responseCode != 0) {
						for (AnyPurchasedCallback cb1: cbs) {
							if (cb1 instanceof AnyPurchasedCallback2) {
								((AnyPurchasedCallback2)cb1).onRequestFailed(responseCode);
							} else {
								cb1.onRequestDone(v);
							}
						}
					} else {
						for (AnyPurchasedCallback cb1: cbs) {
							cb1.onRequestDone(v);
						}
					}
				}
			}
			
			@Override
			public void onError(int response, @NotNull Exception e) {
				H.inst.getSubscribesRequestId= -1;
				invokeCallbacks(false, response);
			}
		});
		return H.inst.isAnySubscribed;
	}
	
	/**
	 * Becomes true once the inapp flag is known, from a load, a checkout, a positive isPurchased
	 * cache hit or unsupported billing.
	 */
	public static boolean isTransactionsLoaded() {
		return H.inst.isAnyPurchased != null;
	}
	
	public static boolean isPurchaseAndSubscribeLoaded() {
		return H.inst.isAnyPurchased != null && H.inst.isAnySubscribed != null;
	}
	
	/** возвращает TRUE если что-то куплено
	 * FALSE если на самом деле загрузка завершена и результат NEGATIVE
	 * null если загрузка ещё не завершилась */
	public static Boolean isAnyPurchasedOrSubscribed() {
		// Comparing with == works because the fields are only filled by autoboxing, which yields
		// the canonical Boolean.TRUE. Example: purchased null and subscribed TRUE gives true;
		// purchased FALSE and subscribed null gives null.
		Boolean isAnyPurchased= H.inst.isAnyPurchased;
		if (isAnyPurchased == Boolean.TRUE) return true;
		
		Boolean isAnySubscribed= H.inst.isAnySubscribed; 
		if (isAnySubscribed == Boolean.TRUE) return true;
		if (isAnySubscribed != null && isAnyPurchased != null) return false;
		
		return null;
	}
	
	public static boolean isPurchased(String sku) {
		return isPurchased("inapp", sku);
	}
	
	public static boolean isSubscribed(String sku) {
		return isPurchased("subs", sku);
	}
	
	/**
	 * The int overloads resolve a string resource id to the SKU through ExFactory.getString.
	 */
	public static boolean isPurchased(int skuId) {
		return isPurchased(ExFactory.getString(skuId));
	}
	
	public static boolean isSubscribed(int skuId) {
		return isSubscribed(ExFactory.getString(skuId));
	}
	
	/**
	 * A non-null hook answer wins, then an empty SKU gives false, then a cached "inapp" lookup. On
	 * a cache miss it starts an async check and returns false now. product only decides whether a
	 * positive async result sets isAnyPurchased.
	 */
	public static boolean isPurchased(final String product, final String sku) {
		Boolean hookResponse= ExFactory.getImplObject(BillingHooksBase.class).isPurchased(product, sku);
		if (hookResponse != null) return hookResponse;
		
		if (StrUtils.isEmpty(sku)) return false;
		
		Boolean r= H.inst.requests.isPurchasedFromCache("inapp", sku);
		if (r != null) {
			// A positive hit also marks isAnyPurchased true; a negative one leaves the flag alone
			// because other SKUs may be owned.
			if (r) H.inst.isAnyPurchased= true;
			return r;
		}
		
		// Errors and negative results produce no notification; only a positive result reaches
		// observers.
		H.inst.requests.isPurchased("inapp", sku, new RequestListener<Boolean>() {
			@Override
			public void onError(int response, @NotNull Exception e) {
			}
			
			@Override
			public void onSuccess(@NotNull Boolean result) {
				if (result) {
					if ("inapp".equals(product)) {
						H.inst.isAnyPurchased= true;
					}
					for (IBillingObserver o: getActualObservers()) {
						o.onPurchaseStateChanged(sku, PurchaseState.PURCHASED, true);
						o.onPurchasesChanged();
					}
				}
			}
		});
		
		return false;
	}
	
	/**
	 * Holds only purchases completed through createCheckout; resetPurchasesAndSubscribesCache does
	 * not clear it. Gives null for anything else.
	 */
	@Nullable
	public static Purchase getCheckoutPurchase(String sku) {
		return H.inst.checkoutPurchasesCache.get(sku);
	}
	
	@NotNull
	public static ActivityCheckout createCheckout(@NotNull final Activity activity, @NotNull final String product, @NotNull final String sku,
			@Nullable final String payload, 
			@Nullable final RequestListener<PendingIntent> beforePurchaseListener,
			@Nullable final RequestListener<Purchase> purchaseListener)
	{
		// The checkout is limited to this one product and SKU; the purchase starts only once the
		// checkout reports ready.
		final ActivityCheckout ck= Checkout.forActivity(activity, H.inst.billing, Products.create().add(product, Collections.singletonList(sku)));
		ck.whenReady(new Checkout.Listener() {

			@Override
			public void onReady(@NotNull BillingRequests requests, @NotNull String product, boolean billingSupported) {
				
			}

			@Override
			public void onReady(@NotNull BillingRequests requests) {
				// Both outcomes stop the checkout first, then notify, then close the purchase
				// activity.
				PurchaseFlow flow= ck.createOneShotPurchaseFlow(new RequestListener<Purchase>() {
					// Finishes the activity only when it is the helper's own purchase activity, so
					// a caller's Activity passed to createCheckout stays open.
					private void finishActivity() {
						ExFactory.ensureUi(new Runnable() {
							@Override
							public void run() {
								if (activity instanceof BillingV3PurchaseActivity) activity.finish();
							}
						});
					}
					
					@Override
					public void onSuccess(@NotNull Purchase result) {
						ck.stop();
						
						PurchaseState ps= PurchaseState.fromState(result.state);
						// Example: with ignoreTestSkus on, a PURCHASED "android.test.purchased"
						// goes to the else branch. It is removed from the cache and the flags stay
						// unchanged, yet observers are still told its state, with the last flag
						// false.
						if (ps== PurchaseState.PURCHASED && (!H.inst.ignoreTestSkus || !result.sku.startsWith("android.test"))) {
							if ("inapp".equals(product)) {
								H.inst.isAnyPurchased= true;
							} else if ("subs".equals(product)) {
								H.inst.isAnySubscribed= true;
							}
							H.inst.checkoutPurchasesCache.put(result.sku, result);
						} else {
							H.inst.checkoutPurchasesCache.remove(result.sku);
						}
						for (IBillingObserver o: getActualObservers()) {
							o.onPurchaseStateChanged(result.sku, ps, false);
							o.onPurchasesChanged();
						}
						
						if (purchaseListener != null) purchaseListener.onSuccess(result);
						finishActivity();
					}
					
					@Override
					public void onError(int response, @NotNull Exception e) {
						ck.stop();
						for (IBillingObserver o: getActualObservers()) {
							// Unknown codes reach observers as ERROR through ResponseCode.valueOf.
							o.onRequestPurchaseResponse(product, ResponseCode.valueOf(response));
						}
						
						if (purchaseListener != null) purchaseListener.onError(response, e);
						finishActivity();
						// The toast follows the caller's listener and the finish request, and
						// shows the library's text for the raw code.
						ExFactory.showToast(ResponseCodes.getResponseText(response));
					}
				});
				flow.setBeforePurchaseListener(beforePurchaseListener);
				requests.purchase(product, sku, payload, flow);
			}
		});
		return ck;
	}
	
	@Nullable
	public static Activity getSubjectActivity() {
		Activity ret= null;
		for (IBillingObserver o: getActualObservers()) {
			ret= o.getBuyPageBaseActivity();
			//TODO возможно надо запрашивать всех и выбирать что-то общее или типа того
			if (ret != null) break;
		}
		if (ret == null) ret= ExActivityStack.getLastOpened();
		return ret;
	}
	
	/**
	 * A hook returning true ends the call with nothing launched. Without a parent Activity the
	 * intent needs FLAG_ACTIVITY_NEW_TASK, since Android requires it to start an activity from a
	 * non-Activity context.
	 */
	public static void requestPurchase(@Nullable final Activity parentActivity, @NotNull final String sku, @NotNull String product, @Nullable String payload, @Nullable Bundle extras) {
		BillingHooksBase hook= ExFactory.getImplObject(BillingHooksBase.class);
		boolean handled= hook.requestPurchase(product, sku);
		if (handled) return;
		
		Class<? extends BillingV3PurchaseActivity> purchaseActivity= hook.getPurchaseActivityClass();
		if (purchaseActivity== null) purchaseActivity= BillingV3PurchaseActivity.class;
		Intent i= IntentUtils.getIntent(purchaseActivity).
				putExtra("product", product).
				putExtra("sku", sku).
				putExtra("payload", payload);
		if (extras != null) i.putExtra("extras", extras);
		if (parentActivity != null) {
			parentActivity.startActivity(i);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ExFactory.startActivity(i);
		}
	}
	
	/**
	 * The NEW_TASK path is taken only when no observer offers an activity and the activity stack
	 * has none.
	 */
	public static void requestPurchase(@NotNull final String sku, @NotNull String product, @Nullable String payload, @Nullable Bundle extras) {
		requestPurchase(getSubjectActivity(), sku, product, payload, extras);
	}
	
	public static void requestPurchase(@NotNull String sku, @NotNull String product, @Nullable String payload) {
		requestPurchase(sku, product, payload, null);
	}
	
	public static void requestPurchase(@NotNull final String sku) {
		requestPurchase(sku, "inapp", null);
	}
	
	public static void requestPurchase(@NotNull Activity activity, @NotNull final String sku) {
		requestPurchase(activity, sku, "inapp", null, null);
	}
	
	public static void requestPurchase(int skuId) {
		requestPurchase(ExFactory.getString(skuId), "inapp", null);
	}
	
	public static void requestSubscription(@NotNull String sku) {
		requestPurchase(sku, "subs", null);
	}
	
	public static void requestSubscription(int skuId) {
		requestPurchase(ExFactory.getString(skuId), "subs", null);
	}
	
	/**
	 * Passes no listeners, so results reach only observers and the helper's caches.
	 */
	public static ActivityCheckout requestPurchaseForActivity(@NotNull Activity activity, @NotNull String product, @NotNull String sku, @Nullable String payload) {
		return createCheckout(activity, product, sku, payload, null, null);
	}
	
	/**
	 * Only IBillingPurchasesObserver instances learn the outcome, as the token plus a success
	 * flag; cached flags and checkoutPurchasesCache are not updated.
	 */
	public static void consumePurchase(final String token) {
		H.inst.billing.getRequests().consume(token, new RequestListener<Object>() {
			@Override
			public void onSuccess(@NotNull Object result) {
				for (IBillingObserver o: getActualObservers()) {
					if (o instanceof IBillingPurchasesObserver) ((IBillingPurchasesObserver)o).onPurchaseConsume(token, true);
				}
			}
			
			@Override
			public void onError(int response, @NotNull Exception e) {
				for (IBillingObserver o: getActualObservers()) {
					if (o instanceof IBillingPurchasesObserver) ((IBillingPurchasesObserver)o).onPurchaseConsume(token, false);
				}
			}
		});
	}
	
	/**
	 * Registering the same instance twice is a no-op because entries are compared by identity; the
	 * walk also prunes cleared references.
	 */
	public static void registerObserver(IBillingObserver observer) {
		if (observer== null) return;
		synchronized (H.inst.observers) {
			for (Iterator<WeakReference<IBillingObserver>> it= H.inst.observers.descendingIterator(); it.hasNext();) {
				WeakReference<IBillingObserver> wo= it.next();
				IBillingObserver o= wo.get();
				if (o != null) {
					if (o == observer) return;
				} else {
					it.remove();
				}
			}
			H.inst.observers.add(new WeakReference<IBillingObserver>(observer));
		}
	}
	
	/**
	 * Removes every entry for this observer along with any cleared references.
	 */
	public static void unregisterObserver(IBillingObserver observer) {
		if (observer == null) return;
		synchronized (H.inst.observers) {
			for (Iterator<WeakReference<IBillingObserver>> it= H.inst.observers.descendingIterator(); it.hasNext();) {
				WeakReference<IBillingObserver> wo= it.next();
				IBillingObserver o= wo.get();
				if (o == null || o == observer) it.remove();
			}
		}
	}
	
	/** возвращает NULL если данные ещё не получены
	 * TRUE/FALSE если данные получены.
	 * при этом если было TRUE автоматически стараается обновить кэши покупок и подписок */
	public static Boolean checkBillingSupported(final String product) {
		if ("inapp".equals(product)) {
			if (H.inst.isBillingSupported != null) return H.inst.isBillingSupported;
			if (H.inst.isBillingSupportedRequestId >= 0) return null;
		} else if ("subs".equals(product)) {
			if (H.inst.isSubscriptionSupported != null) return H.inst.isSubscriptionSupported;
			if (H.inst.isSubscriptionsSupportedRequestId >= 0) return null;
		}
		
		// An error counts as unsupported and is cached as false; nothing here clears the supported
		// flags afterwards.
		int reqId= H.inst.requests.isBillingSupported(product, new RequestListener<Object>() {
			private void callObservers(boolean success) {
				if ("inapp".equals(product)) {
					H.inst.isBillingSupported= success;
					H.inst.isBillingSupportedRequestId= -1;
					if (success) {
						// Starts the purchases load with no callback; observers hear of the result
						// through that load.
						isAnyPurchased(null);
					} else {
						H.inst.isAnyPurchased= false;
					}
				} else if ("subs".equals(product)) {
					H.inst.isSubscriptionSupported= success;
					H.inst.isSubscriptionsSupportedRequestId= -1;
					if (success) {
						isAnySubscribed(null);
					} else {
						H.inst.isAnySubscribed= false;
					}
				}
				for (IBillingObserver o: getActualObservers()) {
					if ("inapp".equals(product)) {
						o.onBillingChecked(success);
					} else if ("subs".equals(product)) {
						o.onSubscriptionChecked(success);
					}
				}
			}
			
			@Override
			public void onSuccess(@NotNull Object result) {
				callObservers(true);
			}
			
			@Override
			public void onError(int response, @NotNull Exception e) {
				callObservers(false);
			}
		});
		
		// Recording the id makes other calls return null until the result arrives.
		if ("inapp".equals(product)) {
			H.inst.isBillingSupportedRequestId= reqId;
		} else if ("subs".equals(product)) {
			H.inst.isSubscriptionsSupportedRequestId= reqId;
		}
		return null;
	}
	
	public static Boolean checkBillingSupported() {
		return checkBillingSupported("inapp");
	}
	
	public static Boolean checkSubscriptionSupported() {
		return checkBillingSupported("subs");
	}
	
	/**
	 * No method clears this flag; it affects only results computed after the call.
	 */
	public static void setIgnoreTestSkus() {
		H.inst.ignoreTestSkus= true;
	}
	
	/**
	 * Passes through to the shared requests object and returns its request id.
	 */
	public static int getSkus(@NotNull final String product, @NotNull List<String> skus, @NotNull RequestListener<Skus> listener) {
		return H.inst.requests.getSkus(product, skus, listener);
	}
	
	/**
	 * Passes through to Billing for the given product and SKU list.
	 */
	public static long getSkusCacheAge(@NotNull String product, @NotNull List<String> skus) {
		return H.inst.billing.getSkusCacheAge(product, skus);
	}
	
	/**
	 * Drops Billing's cached SKU details so the next getSkus for this list fetches them again.
	 */
	public static void removeSkusCache(@NotNull String product, @NotNull List<String> skus) {
		H.inst.billing.removeSkusCache(product, skus);
	}
}
