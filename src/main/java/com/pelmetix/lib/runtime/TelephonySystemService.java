/*
 * Binds the wrapper to the hidden ITelephony interface under Context.TELEPHONY_SERVICE and exposes
 * two of its methods. Each call takes the cached MethodInfo and reports failure as false.
 */
package com.pelmetix.lib.runtime;

import android.content.Context;

public class TelephonySystemService extends BaseSystemService {

	@Override
	public String getServiceClassName()	{ return "com.android.internal.telephony.ITelephony"; }

	@Override
	public String getServiceName() { return Context.TELEPHONY_SERVICE; }

    public boolean cancelMissedCallsNotification() {
		MethodInfo mi = getMethod("cancelMissedCallsNotification", null);
		return mi.callVoid();
	}

    public boolean handlePinMmi(String dialString) {
		MethodInfo mi = getMethod("handlePinMmi", null, String.class);
		// null when the call failed or the method is missing
		Boolean ret = mi.callObject(dialString);
		return ret != null && ret;
	}
}
