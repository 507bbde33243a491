/*
 * Runs an AndEngine game surface with a banner AdView laid over it, and turns ads off once billing
 * reports a purchase or subscription. onCreate registers a billing observer and reads ad refresh
 * intervals. onSetContentView then picks a banner size, places the AdView over the render surface
 * and requests the first ad. The billing observer, the lifecycle methods and the ad helpers share
 * isAdsOff and the "adsfree" purchase check to decide whether ads load, show or pause. Subclasses
 * supply the engine, resources and scene, and can override isShowAds, showAdTop and the ad unit
 * ids.
 */
package com.lanlelin.cardgames.engine;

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
import com.lanlelin.cardgames.engine.view.CustomSceneView;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.activity.BaseGameActivity;

import tiny.lib.billing.BillingHelper;
import tiny.lib.billing.IBillingObserver;
import tiny.lib.billing.helper.AbstractBillingObserver;
import tiny.lib.log.L;
import tiny.lib.misc.utils.ResourceUtils;

public abstract class ExEngineActivity extends BaseGameActivity {
	protected EngineOptions.ScreenOrientation orientation;
	/**
	 * Default camera size in world units; subclasses may overwrite both values before they build
	 * their Camera.
	 */
	protected int CAMERA_WIDTH = 720;
	protected int CAMERA_HEIGHT = 480;
	protected CustomSceneView scene;
	protected Camera camera;
	protected DisplayMetrics displayMetrics;
	protected float screenDensity;
	protected boolean isTablet;
	protected boolean isFirstRun;
	/**
	 * Menu font size that subclasses pass to the font factory.
	 */
	protected float FONT_SIZE_MENU = 48;
	/**
	 * Both intervals are set in onCreate from integer resources and kept as floats.
	 */
	protected float ads_refresh;
	protected float ads_interstial_refresh;

	protected Font fontMenu;

	@Override
	public abstract void onLoadResources();

	@Override
	public abstract Scene onLoadScene();

	@Override
	public abstract void onLoadComplete();

	@Override
	public abstract Engine onLoadEngine();

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper;
	 * showAdvertisement and hideAdvertisement route AdView changes through it.
	 */
	final Handler adsHandler = new Handler();

	private AdView adView;
	private Ads ads;

	/**
	 * Whenever an ad finishes loading, resumes the AdView and makes it visible.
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
	 * Becomes true once billing reports a purchase or subscription, and then blocks banner and
	 * interstitial loading. It is a boxed Boolean, so every check tests it for null first.
	 */
	private Boolean isAdsOff = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Every callback except
	 * onPurchaseStateChanged re-reads the purchase state.
	 */
	private final IBillingObserver billingObserver = new AbstractBillingObserver(
			this) {

		// Last purchase or subscription state seen by this observer; it starts false.
		private Boolean isAnyPurchasedOrSubscribed = false;

		@Override
		public void onPurchaseStateChanged(String itemId,
				BillingHelper.PurchaseState state, boolean fromCache) {

		}

		@Override
		public void onPurchasesChanged() {
			invalidateBillingState();
		}

		@Override
		public void onSubscriptionChecked(boolean supported) {
			invalidateBillingState();
		}

		@Override
		public void onBillingChecked(boolean supported) {
			invalidateBillingState();
		}

		// The cached state starts false and is only replaced by the value compared against it, so
		// it never becomes null, and a null answer from BillingHelper is always read as false. A
		// true state sets isAdsOff. A false state leaves isAdsOff as it was, so ads stay off for
		// the life of the activity once a purchase has been seen. The banner is hidden through the
		// handler, and only if it is currently visible.
		private void invalidateBillingState() {
			Boolean currentState = BillingHelper.isAnyPurchasedOrSubscribed();
			if (currentState == null
					&& isAnyPurchasedOrSubscribed != null) {
				currentState = false;
			}

			if (currentState != isAnyPurchasedOrSubscribed) {
				
				isAnyPurchasedOrSubscribed = currentState;
				L.i("state changed to '%s'", isAnyPurchasedOrSubscribed);
			}

			if (isAnyPurchasedOrSubscribed != null
					&& isAnyPurchasedOrSubscribed) {
				isAdsOff = true;
			} else {
				if (isAnyPurchasedOrSubscribed == null) {
					isAdsOff = false;
				}
			}

			if (isAdsOff != null && isAdsOff && adView != null && adView.getVisibility() == View.VISIBLE) {
				hideAdvertisement();
			}
		}
	};

	/**
	 * These wrappers let the private show and hide methods be posted to adsHandler.
	 */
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

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// The observer stays registered until onDestroy.
		BillingHelper.registerObserver(billingObserver);
		BillingHelper.isAnyPurchased(null);

		Config prefs = Config.get();
		// The flag is read before it is written back as false, so isFirstRun holds the stored
		// value and later launches read false.
		isFirstRun = prefs.getBoolean(R.string.pref_firstrun_key,
				R.bool.pref_firstrun_def);
		prefs.putBoolean(R.string.pref_firstrun_key, false);

		// Each interval starts from its def_ resource and is replaced when a resource with the
		// plain name exists, signalled by a positive id. For example, a defined integer
		// ads_refresh wins over def_ads_refresh.
		ads_refresh = this.getResources().getInteger(R.integer.def_ads_refresh);

		int ads_refresh_resource_id = ResourceUtils.getNamedResourceId(this,
				"integer", "ads_refresh");
		if (ads_refresh_resource_id > 0) {
			ads_refresh = this.getResources().getInteger(
					ads_refresh_resource_id);
		}

		ads_interstial_refresh = this.getResources().getInteger(
				R.integer.def_ads_interstial_refresh);
		
		int ads_interstial_refresh_resource_id = ResourceUtils
				.getNamedResourceId(this, "integer", "ads_interstial_refresh");
		if (ads_interstial_refresh_resource_id > 0) {
			ads_interstial_refresh = this.getResources().getInteger(ads_interstial_refresh_resource_id);
		}
		
		// Helper that loads and shows interstitials for loadInterstitialAd and showInterstitialAd.
		ads = new Ads();
	}

	/**
	 * Loads only when "adsfree" is not purchased, this activity allows ads and billing has not set
	 * isAdsOff; showInterstitialAd uses the same guard.
	 */
	protected void loadInterstitialAd() {
		boolean isFullPurchased = BillingHelper.isPurchased("adsfree");
		if (!isFullPurchased && isShowAds() && isAdsOff != null && !isAdsOff) {
			ads.loadInterstitialAd(getInterstiateUid(), this);
		}
	}

	/**
	 * The flag is handed to the Ads helper unchanged.
	 */
	protected void showInterstitialAd(boolean loadNextIntersitial) {
		boolean isFullPurchased = BillingHelper.isPurchased("adsfree");
		if (!isFullPurchased && isShowAds() && isAdsOff != null && !isAdsOff) {
			ads.showInterstitialAd(loadNextIntersitial);
		}
	}

	/**
	 * An "adsfree" purchase hides the banner and skips resuming it. Otherwise a visible banner is
	 * hidden when isAdsOff is set, and in every other case the AdView is resumed. adView must
	 * already exist, which onSetContentView ensures.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		final boolean isFullPurchased = BillingHelper.isPurchased("adsfree");
		if (isFullPurchased) {
			unshowAds();
			return;
		}
		if (isAdsOff != null && isAdsOff && adView.getVisibility() == View.VISIBLE) {
			unshowAds();
		}
		else {
			adView.resume();
		}
	}

	/**
	 * The AdView is paused before the base class pauses the engine.
	 */
	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (billingObserver != null) {
			BillingHelper.unregisterObserver(billingObserver);
		}
		super.onDestroy();
	}

	/**
	 * Must run on the UI thread: it is called directly from onSetContentView and otherwise through
	 * showAdsRunnable. The view is made visible and enabled before a default AdRequest is loaded,
	 * so the ad appears once the listener reports it loaded.
	 */
	private void showAds() {
		final boolean isFullPurchased = BillingHelper.isPurchased("adsfree");
		if (isFullPurchased) {
			unshowAds();
			return;
		}
		if (isShowAds() && isAdsOff != null && !isAdsOff && adView != null) {
			L.d("showAds ads call below");
			adView.setVisibility(View.VISIBLE);
			adView.setEnabled(true);
			// Initiate a generic request to load it with an ad
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			AdRequest adRequest = adRequestBuilder.build();
			adView.loadAd(adRequest);
			adView.resume();
		}
	}

	/**
	 * The view stays in the layout but becomes invisible, disabled and paused. The null check
	 * covers calls made before onSetContentView has created it.
	 */
	private void unshowAds() {
		if (adView != null) {
			adView.setVisibility(View.INVISIBLE);
			adView.setEnabled(false);
			adView.pause();
		}
	}

	/**
	 * Any thread may call this, because the work is posted to adsHandler.
	 */
	protected void showAdvertisement() {
		adsHandler.post(showAdsRunnable);
	}

	protected void hideAdvertisement() {
		adsHandler.post(unshowAdsRunnable);
	}

	/**
	 * Subclasses return false to suppress banners and interstitials; showAds and both interstitial
	 * methods check this.
	 */
	protected boolean isShowAds() {
		return true;
	}

	/**
	 * Replaces the base layout with a RelativeLayout that holds the render surface and, above it,
	 * the AdView. The position of the AdView depends on isTablet, orientation and showAdTop.
	 */
	@Override
	protected void onSetContentView() {

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenDensity = displayMetrics.density;

		// Create the content layout.
		final RelativeLayout relativeLayout = new RelativeLayout(this);
		final RelativeLayout.LayoutParams relativeLayoutLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		final int marginb = 0;
		final int marginl = 0;
		final int marginr = 0;

		AdSize size = AdSize.BANNER;

		isTablet = this.getResources().getBoolean(R.bool.isTablet);

		L.d("TabletTest: " + this.getResources().getString(R.string.TabletTest));
		L.d("isTablet: " + isTablet);

		int margint = 0;

		// Tablets in portrait get SMART_BANNER. In landscape, the first ad size that fits within
		// 60% of the screen width and the full height is chosen, both in pixels. For example, on a
		// 1280-pixel-wide screen the limit is 768, so LEADERBOARD, 728 dp wide, is picked at
		// density 1 but not at density 2.
		if (isTablet) {
			if (Holders.GlobalFactoryResourcesInstance.getOrientation() == EngineOptions.ScreenOrientation.PORTRAIT) {
				size = AdSize.SMART_BANNER;
			} else {
				L.d("LEADERBOARD w=%d h=%d", AdSize.LEADERBOARD.getWidth(),
						AdSize.LEADERBOARD.getHeight());
				L.d("BANNER w=%d h=%d", AdSize.BANNER.getWidth(),
						AdSize.BANNER.getHeight());
				L.d("density " + screenDensity);
				float max_width_percent = 0.6f;
				float max_height_percent = 1.0f;
				float ads_max_width = displayMetrics.widthPixels
						* max_width_percent;
				float ads_max_height = displayMetrics.heightPixels
						* max_height_percent;

				if (AdSize.LEADERBOARD.getWidthInPixels(this) < ads_max_width
						&& AdSize.LEADERBOARD.getHeightInPixels(this) < ads_max_height) {
					size = AdSize.LEADERBOARD;
					L.d("Selected ads LEADERBOARD");
				} else {
					if (AdSize.BANNER.getWidthInPixels(this) < ads_max_width
							&& AdSize.BANNER.getHeightInPixels(this) < ads_max_height) {
						size = AdSize.BANNER;
						margint = 0;
						L.d("Selected ads BANNER");
					} else {
						// When no size fits, isTablet is cleared for the rest of the activity, so
						// the phone layout below is used with the default BANNER size.
						isTablet = false;
					}
				}
			}
		}
		RelativeLayout.LayoutParams adViewlayoutParams = null;
		adView = new AdView(this);
		adView.setAdUnitId(getUid());
		adView.setAdSize(size);
		adView.setAdListener(adListener);
		adView.setId(R.id.game_ad);
		adView.refreshDrawableState();
		final boolean isFullPurchased = BillingHelper
				.isPurchased("adsfree");
		// With "adsfree" purchased the visibility is left as it is, and the showAds call at the
		// end hides the view.
		if (!isFullPurchased) {
			adView.setVisibility(View.VISIBLE);
		}
		// Phones get a full-width banner. In landscape it is aligned right, at the top or bottom
		// depending on showAdTop, with a left margin of 22 pixels; the bottom case also uses a top
		// margin of -51. In portrait it is aligned to the top.
		if (!isTablet) {
			adViewlayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (Holders.GlobalFactoryResourcesInstance.getOrientation() == EngineOptions.ScreenOrientation.LANDSCAPE) {
				if (showAdTop()) {
					adViewlayoutParams.setMargins(22, margint, marginr,
							marginb);
					adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					adViewlayoutParams
							.setMargins(22, -51, marginr, marginb);
					adViewlayoutParams
							.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
			}else{
				adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
		} else {
			// Tablets in landscape get a wrap-content banner in the right-hand corner chosen by
			// showAdTop; in portrait it is full width at the top.
			if (Holders.GlobalFactoryResourcesInstance.getOrientation() == EngineOptions.ScreenOrientation.LANDSCAPE) {
				adViewlayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				if (showAdTop()) {
					adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					adViewlayoutParams
							.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				adView.setPadding(marginl, margint, marginr, marginb);
			} else {
				adViewlayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
		}

		// Create the surface view.
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		// The engine from onLoadEngine renders into this surface, whose layout params come from
		// BaseGameActivity.
		this.mRenderSurfaceView.setRenderer(this.mEngine);
		final android.widget.RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(
				super.createSurfaceViewLayoutParams());

		// Make the AdView background transparent.
		adView.setBackgroundColor(0x00000000);

		// Add both views to the content layout.
		relativeLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);
		// Added after the surface, so the ad draws above the game.
		relativeLayout.addView(adView, adViewlayoutParams);

		// Place the layout in the window.
		this.setContentView(relativeLayout, relativeLayoutLayoutParams);
		// Requests the first banner once both views are in the window.
		showAds();
	}

	/**
	 * Ad unit ids come from the global resources holder; subclasses may override either getter.
	 */
	protected String getUid() {
		return Holders.GlobalFactoryResourcesInstance.getUid();
	}

	protected String getInterstiateUid() {
		return Holders.GlobalFactoryResourcesInstance.getInterstialUid();
	}

	/**
	 * By default landscape banners sit at the bottom; override to return true to place them at the
	 * top.
	 */
	protected boolean showAdTop() {
		return false;
	}

	/**
	 * This and the following resource getters share one rule: take the def_ resource, and replace
	 * it with the resource of the plain name when that resource's id is positive.
	 */
	protected String getFontname() {
		String font_name = this.getResources().getString(R.string.def_font_name);

		int font_name_resource_id = ResourceUtils.getNamedResourceId(this,
				"string", "font_name");

		if (font_name_resource_id > 0) {
			font_name = this.getResources().getString(font_name_resource_id);
		}
		return font_name;
	}

	protected int getSelectedMenuColor() {
		int def_color_menu_selected = this.getResources().getColor(
				R.color.def_color_menu_selected);

		int selected_color_resource_id = ResourceUtils.getNamedResourceId(this,
				"color", "color_menu_selected");

		if (selected_color_resource_id > 0) {
			def_color_menu_selected = this.getResources().getColor(
					selected_color_resource_id);
		}
		return def_color_menu_selected;
	}

	protected int getUnselectedMenuColor() {
		int def_color_menu_unselected = this.getResources().getColor(
				R.color.def_color_menu_unselected);

		int unselected_color_resource_id = ResourceUtils.getNamedResourceId(
				this, "color", "color_menu_unselected");

		if (unselected_color_resource_id > 0) {
			def_color_menu_unselected = this.getResources().getColor(
					unselected_color_resource_id);
		}
		return def_color_menu_unselected;
	}

	protected String getBackground() {
		String bg_name = this.getResources().getString(R.string.def_bg_name);

		int bg_name_resource_id = ResourceUtils.getNamedResourceId(this,
				"string", "bg_name");

		if (bg_name_resource_id > 0) {
			bg_name = this.getResources().getString(bg_name_resource_id);
		}
		return bg_name;
	}

	protected String getOtherButtons() {
		String other_buttons = this.getResources().getString(
				R.string.def_otherbuttons);

		int otherbuttons_resource_id = ResourceUtils.getNamedResourceId(this,
				"string", "otherbuttons");

		if (otherbuttons_resource_id > 0) {
			other_buttons = this.getResources().getString(
					otherbuttons_resource_id);
		}
		return other_buttons;
	}

	@SuppressWarnings("unused")
	private String getBannerSize() {
		String bannersize = this.getResources().getString(
				R.string.def_bannersize);

		int bannersize_resource_id = ResourceUtils.getNamedResourceId(this,
				"string", "bannersize");

		if (bannersize_resource_id > 0) {
			bannersize = this.getResources().getString(bannersize_resource_id);
		}
		return bannersize;
	}
}
