/*
 * On click, passes the hosting activity, found through PrefManagerHelper, and the app's own
 * package name to IntentUtils.showMarketAppNC.
 */
package com.pelmetix.lib.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import tiny.lib.misc.utils.IntentUtils;

public class RatePreference extends Preference {

	public RatePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

	public RatePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

	public RatePreference(Context context) {
    super(context);
  }

	@Override
	protected void onClick() {
		// Each click builds a fresh helper, and that helper also becomes the cached entry for this
		// manager.
		PrefManagerHelper helper = new PrefManagerHelper(getPreferenceManager());
		IntentUtils.showMarketAppNC(helper.getActivity(), getContext().getPackageName());
  }
	
}
