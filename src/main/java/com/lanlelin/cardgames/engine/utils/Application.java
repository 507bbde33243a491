/*
 * Reads the app's package name from the Context and builds its Google Play store page link from
 * that name.
 */
package com.lanlelin.cardgames.engine.utils;

import android.content.Context;

/**
 * The game's package and its store page.
 */
public class Application {
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getGooglePlayUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + getPackageName(context);
	}
}
