/*
 * Shows a toast from any thread by reposting the call to the UI thread. It cancels the previous
 * toast first, so a new message replaces the old one instead of waiting behind it.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import tiny.lib.misc.ExFactory;

public class HbToast {
	private static Context getContext() {
		return ExFactory.getContext();
	}
	
	private static CharSequence getString(int resId) {
		return ExFactory.getString(resId);
	}
	
	private static Reference<Toast> lastToast;
	
	public static void showToast(final CharSequence message, final int length) {
		// Off the UI thread, the same call is queued to run on the UI thread, where it takes the
		// other branch.
		if (!ExFactory.isOnUiThread()) {
			ExFactory.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast(message, length);
				}
			});
		}
		else {
			Toast t = Toast.makeText(getContext(), message, length);
			// The previous toast is held weakly, so one that has already been collected is simply
			// not cancelled.
			Toast toast = lastToast == null ? null : lastToast.get();
			if (toast != null) {
				toast.cancel();
			}
			lastToast = new WeakReference<Toast>(t);
			t.show();
		}
	}
	
	public static void showToast(CharSequence message) {
		showToast(message, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(int msgResId, int length) {
		showToast(getString(msgResId), length);
	}
	
	public static void showToast(int msgResId) {
		showToast(getString(msgResId));
	}
}
