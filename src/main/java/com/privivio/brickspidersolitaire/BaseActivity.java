/*
 * Base game activity that puts the engine's render surface and a banner AdView into one
 * RelativeLayout and gates banner and interstitial ads on purchase state. onCreate registers a
 * billing observer, records the first-run flag, reads the ad refresh times and creates the Ads
 * helper. onSetContentView then picks the banner size and placement from the tablet flag,
 * orientation and screen width, and calls showAds. The billing observer sets isAdsOff once
 * anything is purchased or subscribed and hides a visible banner. The banner and interstitial
 * paths check the adsfree purchase and isAdsOff first. Subclasses supply the engine, resources and
 * scene.
 */
package com.privivio.brickspidersolitaire;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanlelin.cardgames.engine.ads.Ads;
import com.lanlelin.cardgames.engine.holders.Holders;
import com.lanlelin.cardgames.engine.utils.Config;
import com.privivio.brickspidersolitaire.resourcefactory.HolderUtils;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.activity.BaseGameActivity;

import tiny.lib.billing.BillingHelper;
import tiny.lib.billing.IBillingObserver;
import tiny.lib.billing.helper.AbstractBillingObserver;
import tiny.lib.log.L;
import tiny.lib.misc.utils.ResourceUtils;

public abstract class BaseActivity extends BaseGameActivity {
	
	
	/**
	 * Calls HolderUtils.setFactories as soon as the activity object exists, ahead of any lifecycle
	 * method.
	 */
	public BaseActivity() {
		HolderUtils.setFactories(this);
	}

	/**
	 * Filled in onCreate from a default integer resource, replaced by a same-named app resource
	 * when one exists.
	 */
	protected float ads_refresh;
	protected float ads_interstial_refresh;
	protected boolean isTablet;
	protected float screenDensity;
	protected boolean isFirstRun;
	protected DisplayMetrics displayMetrics;
	
	/**
	 * Created with the activity, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	final Handler adsHandler = new Handler();
	final Runnable unshowAdsRunnable = new Runnable() {

		@Override
		public void run() {
			unshowAds();
		}
		
	};
	
	final Runnable showAdsRunnable = new Runnable() {

		@Override
		public void run() {
			showAds();
		}
		
	};
	
	/**
	 * Every ad path requires this to be non-null and false. The billing observer sets it to true
	 * once a purchase or subscription is seen.
	 */
	private Boolean isAdsOff = false;
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		BillingHelper.registerObserver(billingObserver);
		BillingHelper.isAnyPurchased(null);

		Config c = Config.get();
		
		// The flag is read and then immediately stored as false, so isFirstRun is true only on the
		// first launch with a fresh preference store.
		isFirstRun = c.getBoolean(R.string.pref_firstrun_key, R.bool.pref_firstrun_def);
    	c.putBoolean(R.string.pref_firstrun_key, false);
		
    	ads_refresh = getResources().getInteger(R.integer.def_ads_refresh);
    	// A positive id means the named integer resource exists, which lets an app-specific value
    	// override the default.
    	int res_ads_refresh = ResourceUtils.getNamedResourceId(this, "integer", "ads_refresh");
    	if (res_ads_refresh > 0) {
    		ads_refresh = getResources().getInteger(res_ads_refresh);
    	}
		
    	ads_interstial_refresh = getResources().getInteger(R.integer.def_ads_interstial_refresh);
    	int res_ads_interstial_refresh = ResourceUtils.getNamedResourceId(this, "integer", "ads_interstial_refresh");
    	if (res_ads_interstial_refresh > 0) {
    		ads_interstial_refresh = getResources().getInteger(res_ads_interstial_refresh);
    	}
    	ads = new Ads();
    	
    	// ads must be created before this call, because loadInterstitialAd uses it.
    	loadInterstitialAd();
	}
	

	/**
	 * An adsfree purchase hides the banner instead. Otherwise, when ads are enabled and the banner
	 * exists, the banner is made visible and enabled and a new ad request is loaded. adView is
	 * null until onSetContentView runs, so earlier calls do nothing.
	 */
	private void showAds() {
		boolean isAdsFree = BillingHelper.isPurchased("adsfree");
		if (isAdsFree) {
			unshowAds();
		} else if (isShowAds() && isAdsOff != null && !isAdsOff && adView != null) {
			L.d("showAds ads call below");
			adView.setVisibility(View.VISIBLE);
			adView.setEnabled(true);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		    AdRequest request = adRequestBuilder.build();
		    adView.loadAd(request);
			adView.resume();
		}
	}

	private AdView adView;

	
	@Override
	public abstract void onLoadComplete();

	@Override
	public abstract Engine onLoadEngine();

	@Override
	public abstract void onLoadResources();

	@Override
	public abstract Scene onLoadScene();

	/**
	 * All three billing callbacks recompute the state the same way; per-item purchase changes are
	 * ignored.
	 */
	private final IBillingObserver billingObserver = new AbstractBillingObserver(this) {

		// Starts FALSE. While it is non-null, a null answer from billing is treated as false.
		private Boolean isAnyPurchasedOrSubscribed = Boolean.FALSE;
		@Override
		public void onPurchaseStateChanged(String itemId,
				BillingHelper.PurchaseState state, boolean fromCache) {
		}

		@Override
		public void onPurchasesChanged() {
			invalidateBillingState();
		}

		@Override
		public void onSubscriptionChecked(boolean isSubscriptionSupported) {
			invalidateBillingState();
		}

		@Override
		public void onBillingChecked(boolean isBillingSupported) {
			invalidateBillingState();
		}

		private void invalidateBillingState() {
			Boolean check = BillingHelper.isAnyPurchasedOrSubscribed();
			if (check == null && this.isAnyPurchasedOrSubscribed != null) {
				check = false;
			}
			// The state is logged only when the value changes.
			if (check != this.isAnyPurchasedOrSubscribed) {
				this.isAnyPurchasedOrSubscribed = check;
				L.i("state changed to '%s'", this.isAnyPurchasedOrSubscribed);
			}
			
			// A true value turns ads off. A false value leaves isAdsOff as it was.
			if (this.isAnyPurchasedOrSubscribed != null && this.isAnyPurchasedOrSubscribed == true ) {
				BaseActivity.this.isAdsOff = true;
			} else if (this.isAnyPurchasedOrSubscribed == null) {
				BaseActivity.this.isAdsOff = false;
			}
			
			// The banner is hidden through the handler only when it is currently visible.
			if (BaseActivity.this.isAdsOff != null && BaseActivity.this.isAdsOff) {
				if (BaseActivity.this.adView != null && BaseActivity.this.adView.getVisibility() == View.VISIBLE) {
					BaseActivity.this.hideAdvertisement();
				}
			}
		}

	}; 	
	
	/**
	 * Posts instead of calling showAds directly, so it can be called from any thread and the
	 * banner still changes on the handler's thread.
	 */
	protected void showAdvertisement() {
		adsHandler.post(showAdsRunnable);
	}
	
	protected void hideAdvertisement() {
		adsHandler.post(unshowAdsRunnable);
	}
	
	private void unshowAds() {
		if (adView != null) {
			adView.setVisibility(View.INVISIBLE);
			adView.setEnabled(false);
			adView.pause();
		}
	}

	/**
	 * Resumes and shows the banner whenever an ad finishes loading.
	 */
	private final AdListener adListener = new AdListener() {
					
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			adView.resume();
			adView.setVisibility(View.VISIBLE);
		}
	};	
	
	/**
	 * Subclasses return true to put the landscape banner at the top right instead of the bottom
	 * right.
	 */
	protected boolean showAdTop() {
		return false;
	}
	
	/**
	 * Builds the whole content view: it picks the banner size and layout, then stacks the render
	 * surface and the banner in one RelativeLayout. The banner is added last so it draws over the
	 * game.
	 */
	@Override
	protected void onSetContentView() {
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);		
		screenDensity = displayMetrics.density;
		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams relativeLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		AdSize adSize = AdSize.BANNER;
		
		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		
		L.d("TabletTest: " + getResources().getString(R.string.TabletTest));
		L.d("isTablet: " + isTablet);
		
		int marginBottom = 0;
		int marginLeft = 0;
		int marginRight = 0;
		int marginTop = 0;
		// Tablets in portrait get SMART_BANNER. In landscape the ad must fit within 60% of the
		// screen width, e.g. 1280 px gives 768, so LEADERBOARD at 728 wide is chosen. Failing that
		// BANNER is used, and failing both the device is laid out like a phone.
		if (isTablet) {
			if (Holders.	GlobalFactoryResourcesInstance.getOrientation() == EngineOptions.ScreenOrientation.PORTRAIT) {   					
				adSize = AdSize.SMART_BANNER;
			} else {	
				L.d("LEADERBOARD w=%d h=%d", AdSize.LEADERBOARD.getWidth(), AdSize.LEADERBOARD.getHeight());
				L.d("BANNER w=%d h=%d", AdSize.BANNER.getWidth(), AdSize.BANNER.getHeight());
				L.d("density " + screenDensity);
				float leftTopPart = displayMetrics.widthPixels * 0.60f;
				float bottomPart = displayMetrics.heightPixels;
				if (AdSize.LEADERBOARD.getWidth() < leftTopPart && AdSize.LEADERBOARD.getHeight() < bottomPart) {
					adSize = AdSize.LEADERBOARD;
					L.d("Selected ads LEADERBOARD");
				} else if (AdSize.BANNER.getWidth() < leftTopPart && AdSize.BANNER.getHeight() < bottomPart) {
					adSize = AdSize.BANNER;
					marginLeft = marginTop = marginRight = marginBottom = 0;
					L.d("Selected ads BANNER");
				}
				else {
					isTablet = false;
				}
			} 
		} 
				
		adView = new AdView(this);	
		adView.setAdUnitId(getUid());		
		adView.setAdSize(adSize);
		adView.setAdListener(adListener);
		adView.setId(R.id.game_ad);
		adView.refreshDrawableState();		
		
		
		boolean isAdsFree = BillingHelper.isPurchased("adsfree");
		// Visibility is set here only when adsfree is not purchased; the showAds call at the end
		// sets the final state.
		if (!isAdsFree) {
			adView.setVisibility(View.VISIBLE);
		}
		RelativeLayout.LayoutParams adParams;
		// Phone layout is a full-width banner. In landscape it sits at the right, at the top or
		// bottom depending on showAdTop, with a 22 left margin, and at the bottom also a -51 top
		// margin. In portrait it sits at the top.
		if (!isTablet) { 
			adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (Holders.	GlobalFactoryResourcesInstance.getOrientation() == EngineOptions.ScreenOrientation.LANDSCAPE) {
				if (showAdTop()) {  
					adParams.setMargins(22,0,0,0);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					adParams.setMargins(22,-51,0,0);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
			} else {
				adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
		} else {
			
			// In tablet landscape the banner wraps its content at the right edge; the padding uses
			// the margins, which are all zero here.
			if (Holders.	GlobalFactoryResourcesInstance.getOrientation() == EngineOptions.ScreenOrientation.LANDSCAPE) {
				adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (showAdTop()) {
					adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} 
				adView.setPadding(marginLeft, marginTop, marginRight, marginBottom);
			}
			else {
				adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}	
		}	
	
		// The render surface is created here because this method builds the content view itself.
		// mEngine must already exist at this point.
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		this.mRenderSurfaceView.setRenderer(this.mEngine);
		RelativeLayout.LayoutParams ga = new RelativeLayout.LayoutParams(super.createSurfaceViewLayoutParams());  
		adView.setBackgroundColor(Color.TRANSPARENT);
		relativeLayout.addView(this.mRenderSurfaceView, ga);
		relativeLayout.addView(adView, adParams);
		this.setContentView(relativeLayout, relativeLayoutLayoutParams);
		// Runs directly rather than through the handler because this method runs during onCreate
		// on the UI thread.
		showAds();
	}
	

	protected void loadInterstitialAd() {
		boolean isAdsFree = BillingHelper.isPurchased("adsfree");
		// Uses the same gating as showAds.
		if (!isAdsFree && isShowAds() && isAdsOff != null && !isAdsOff) {
			ads.loadInterstitialAd(getInterstiateUid(), this);
		}
	}
	
	protected void showInterstitialAd(boolean loadNext) {
		boolean isAdsFree = BillingHelper.isPurchased("adsfree");
		if (!isAdsFree && isShowAds() && isAdsOff != null && !isAdsOff) {
			ads.showInterstitialAd(loadNext);
		}		
	}
	
	/**
	 * Subclasses return false to suppress every banner and interstitial.
	 */
	protected boolean isShowAds() {
		return true;
	}
	protected String getUid() {
		return Holders.GlobalFactoryResourcesInstance.getUid();
	}
	
	protected String getInterstiateUid() {
		return Holders.GlobalFactoryResourcesInstance.getInterstialUid();
	}
	private Ads ads;

	@Override
	protected void onDestroy() {
		// The observer is unregistered before super.onDestroy so it stops calling back into this
		// activity.
		BillingHelper.unregisterObserver(billingObserver);
		super.onDestroy();
	}
}
