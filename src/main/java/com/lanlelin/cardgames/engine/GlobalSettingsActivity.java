/*
 * Builds the settings screen from preference XML and ties it to billing state. onCreate registers
 * a billing observer, asks for the purchase state, points preferences at the app's config file,
 * then inflates the start settings, an optional subclass resource and the global settings before
 * looking up the remove-ads entries and the action row. Billing callbacks recompute an ad-free
 * flag and post updateOptionsVisible to the UI thread, which removes the remove-ads group by
 * searching the preference tree. This activity is the click listener for the preferences it
 * reaches, starting the ad-free purchase when the remove-ads entry is clicked, and the observer is
 * unregistered in onDestroy.
 */
package com.lanlelin.cardgames.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lanlelin.cardgames.engine.holders.Holders;
import com.lanlelin.cardgames.engine.ui.preferences.MultiActionPreference;
import com.lanlelin.cardgames.engine.utils.AppInfo;
import com.lanlelin.cardgames.engine.utils.Application;
import com.lanlelin.cardgames.engine.utils.Config;

import tiny.lib.billing.BillingHelper;
import tiny.lib.billing.IBillingObserver;
import tiny.lib.billing.helper.AbstractBillingObserver;
import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.IntentUtils;

/**
 * Global app settings activity; hides the remove-ads group once ads are purchased off.
 */
public abstract class GlobalSettingsActivity extends PreferenceActivity implements
		MultiActionPreference.OnClickListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Extra preferences resource added after the start settings, -1 for none.
	 */
	protected int addResourceSettings = -1;

	/**
	 * Action icon row found in onAfterApplyPreferencesXml; null when the inflated XML has no such
	 * entry.
	 */
	protected MultiActionPreference prefActions;

	private AppInfo appInfo;

	//group_removeads
	private Preference removeAdsGroup;

	//remove_ads
	private Preference removeAds;

	/**
	 * Registered in onCreate and unregistered in onDestroy; every callback except
	 * onPurchaseStateChanged re-evaluates the purchase state.
	 */
	private final IBillingObserver billingObserver = new AbstractBillingObserver(this) {

		//null - unknow, true - ok, false - error.
		private Boolean isAnyPurchasedOrSubscribed = false;

		@Override
		public void onPurchaseStateChanged(String itemId, BillingHelper.PurchaseState state, boolean accepted) {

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

		private void invalidateBillingState() {

			// An unknown (null) answer is read as false whenever the tracked state is not null, so
			// a known state is not replaced by an unknown one.
			Boolean newState = BillingHelper.isAnyPurchasedOrSubscribed();
			if (newState == null && isAnyPurchasedOrSubscribed != null) {
				newState = false;
			}
			if (newState != isAnyPurchasedOrSubscribed) {

				isAnyPurchasedOrSubscribed = newState;

				L.i("state changed to '%s'", isAnyPurchasedOrSubscribed);
			}

			// A purchase turns ads off; the flag goes back to false only when the state is
			// unknown, so a false answer leaves an earlier ad-free flag as it was.
			if (isAnyPurchasedOrSubscribed != null && isAnyPurchasedOrSubscribed) {

				GlobalSettingsActivity.this.isAdsOff = true;

			} else {

				if (isAnyPurchasedOrSubscribed == null) {

					GlobalSettingsActivity.this.isAdsOff = false;
				}
			}

			// The preference tree is changed on the UI thread, as views may only be modified
			// there.
			ExFactory.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateOptionsVisible();
				}
			});
		}
	};

	/**
	 * Set by the billing observer and read by updateOptionsVisible together with a direct check of
	 * the adsfree item.
	 */
	private Boolean isAdsOff = false;

	//remove_ads.
	private void updateOptionsVisible() {

		// The group is removed when either the observer's flag or the helper's record of the
		// adsfree item says ads are off; nothing adds it back.
		boolean isAdsOff1 = BillingHelper.isPurchased("adsfree");

		if((isAdsOff != null && isAdsOff) || isAdsOff1) {

			if (removeAdsGroup != null) {
				removePreference(removeAdsGroup);
			}
		}
	}

	/**
	 * Remove Preference from PreferenceScreen
	 * @param pref
	 */
	public void removePreference(Preference pref) {
		// Each top-level group is searched recursively; a top-level match is removed and ends the
		// loop.
		PreferenceScreen scr = getPreferenceScreen();
		final int c = scr.getPreferenceCount();
		for(int i = 0; i <c; i++) {
			Preference p = scr.getPreference(i);
			if (p instanceof PreferenceGroup) {
				removePreference(pref, (PreferenceGroup)p);
			}
			if (p == pref) {
				scr.removePreference(p);
				break;
			}
		}
	}

	/**
	 * Remove Preference from PreferenceGroup
	 * @param pref
	 * @param cat
	 */
	public void removePreference(Preference pref, PreferenceGroup cat) {
		// Nested groups are searched before being compared; a direct match is removed and the loop
		// stops at once, because the child count c no longer holds.
		final int c = cat.getPreferenceCount();
		for(int i = 0; i <c; i++) {
			Preference p = cat.getPreference(i);
			if (p instanceof PreferenceGroup) {
				removePreference(pref, (PreferenceGroup)p);
			}
			if (p == pref) {
				cat.removePreference(p);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// The observer is registered before the purchase query below so the billing callbacks can
		// reach it.
		BillingHelper.registerObserver(billingObserver);

		BillingHelper.isAnyPurchased(null);

		PreferenceManager pm = getPreferenceManager();
		// Naming the shared preferences file before any XML is inflated makes these preferences
		// read and write the app's config file instead of the default one.
		if (pm != null) {
			pm.setSharedPreferencesName(Config.CFG_NAME);
		}

		appInfo = Holders.GlobalFactoryResourcesInstance.getAppInfo();

		// Inflation order sets display order; addResourceSettings must already be set when
		// super.onCreate runs, for example by a field initializer, and applyGlobalSettings decides
		// whether the global settings follow it.
		addPreferencesFromResource(R.xml.startsettings);

		if(addResourceSettings != -1) {
			addPreferencesFromResource(addResourceSettings);
		}

		if(applyGlobalSettings()) {
			addPreferencesFromResource(R.xml.globalsettings);
		}

		//group_removeads
		Integer sttid = new Integer(R.string.cfg_group_removeads_key);

		// findPreference returns null for a key missing from the inflated XML;
		// updateOptionsVisible checks the group for null, and a null removeAds is never matched by
		// a click.
		removeAdsGroup = findPreference(GlobalSettingsActivity.this.getString(sttid));

		//remove_ads
		sttid = new Integer(R.string.cfg_removeads_key);

		removeAds = findPreference(GlobalSettingsActivity.this.getString(sttid));

		// Runs after all XML is inflated so the hook can find any preference; it calls
		// updateOptionsVisible too, which runs once more below.
		onAfterApplyPreferencesXml();

		// Only top-level preferences and direct children of top-level groups receive the listener;
		// deeper entries keep none.
		setOnPreferenceClickListenerForAll(this);

		updateOptionsVisible();
	}

	/**
	 * Subclasses return false to leave out the global settings resource.
	 */
	protected boolean applyGlobalSettings() {
		return true;
	}

	/**
	 * Set onClick listener for all preferences
	 * @param listener
	 */
	public void setOnPreferenceClickListenerForAll(Preference.OnPreferenceClickListener listener) {
		PreferenceScreen scr = getPreferenceScreen();
		final int c = scr.getPreferenceCount();
		for(int i = 0; i < c; i++) {
			Preference p = scr.getPreference(i);
			if (p instanceof PreferenceGroup) {
				setOnPreferenceClickListener((PreferenceGroup)p, listener);
			}
			p.setOnPreferenceClickListener(listener);
		}
	}

	public void setOnPreferenceClickListener(PreferenceGroup cat, Preference.OnPreferenceClickListener listener) {
		final int c = cat.getPreferenceCount();
		for(int i = 0; i < c; i++) {
			cat.getPreference(i).setOnPreferenceClickListener(listener);
		}
	}

	@Override
	protected void onDestroy() {

		if (billingObserver != null) {
			BillingHelper.unregisterObserver(billingObserver);
		}
		super.onDestroy();
	}

	protected void onAfterApplyPreferencesXml() {

		// findPreference returns null when the XML has no action row, and then no icons are added.
		Integer sttid = new Integer(R.string.cfg_prefs_actions);

		prefActions = (MultiActionPreference) findPreference(GlobalSettingsActivity.this.getString(sttid));
		if (prefActions != null) {
			boolean addFeedback = true;
			// Adds rate, then Facebook and Twitter, then share; onActionClick tells them apart by
			// icon resource id, so a new icon needs a matching branch there.
			prefActions.addIcon(R.drawable.ic_menu_star, R.drawable.ic_menu_star, R.string.menu_rate_short, false);
			prefActions.addIcons(addFeedback, R.drawable.ic_menu_facebook, R.drawable.ic_menu_twitter);
			prefActions.addIcons(addFeedback, R.drawable.ic_menu_share);
			prefActions.setOnClickListener(this);
		}

		updateOptionsVisible();
	}

	@Override
	public void onActionClick(int resIcon, int position) {
		// Dispatch is by icon resource id alone; position is ignored and an unmatched id does
		// nothing.
		if (resIcon == R.drawable.ic_menu_more) {

			IntentUtils.showMarketDeveloper(this, MoreAppsActivity.DEVELOPER_NAME_HB);

		} else if (resIcon == R.drawable.ic_menu_star) {

			IntentUtils.showMarketAppNC(this, Application.getPackageName(this));

		} else if (resIcon == R.drawable.ic_menu_facebook) {

			Uri uri = Uri.parse(getFacebookUrl());

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} else if (resIcon == R.drawable.ic_menu_twitter) {

			Uri uri = Uri.parse(getTwitterUrl());

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} else if (resIcon == R.drawable.ic_menu_google) {

			Uri uri = Uri.parse(getGooglePlusUrl());

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} else if (resIcon == R.drawable.ic_menu_share) {
			// Sends a plain-text message with the app name as subject and its store link as body
			// to any app that accepts it.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, appInfo.getAppName());
			intent.putExtra(Intent.EXTRA_TEXT, Application.getGooglePlayUrl(this));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
		}
	}

	/**
	 * Subclasses override these three to point the social icons at their own pages.
	 */
	protected String getTwitterUrl() {
		return "http://twitter.example/ExampleStudio";
	}

	protected String getFacebookUrl() {
		return "https://facebook.example/pages/ExampleStudio/1000000000000000";
	}

	protected String getGooglePlusUrl() {
		return "https://plus.example/100000000000000000000";
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Returning true marks every click as handled, so a preference's own intent is not
		// launched; only the remove-ads entry starts the adsfree purchase.
		if(preference == removeAds) {

			L.d("removeAds clicked");

			BillingHelper.requestPurchase("adsfree");
		}

		return true;
	}
}
