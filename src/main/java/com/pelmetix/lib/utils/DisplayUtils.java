/*
 * Static helpers that read screen size and orientation through the app-wide resources and context
 * supplied by ExFactory. getDisplaySize fills a Point with the default display's pixel size, and
 * the width, height and dp helpers build on it.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import tiny.lib.misc.ExFactory;

public final class DisplayUtils {
	
	public static DisplayMetrics getDisplayMetrics() {
		return ExFactory.getResources().getDisplayMetrics();
	}
	
	public static Point getDisplaySize(Point p) {
		if (p == null)
			p = new Point();
		final WindowManager wm = (WindowManager)
				ExFactory.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// API 13 and later use Display.getSize. Older levels fall back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= 13) { // Build.VERSION_CODES.HONEYCOMB_MR2
			d.getSize(p);
		}
		else {
			p.set(d.getWidth(), d.getHeight());
		}
		return p;
	}
	
	public static int getDisplayWidth() {
		Point p = new Point();
		getDisplaySize(p);
		return p.x;
	}
	
	public static int getDisplayHeight() {
		Point p = new Point();
		getDisplaySize(p);
		return p.y;
	}	
	
	public static Point getDisplaySizeDp(Point p) {
		p = getDisplaySize(p);
		float density = ExFactory.getResources().getDisplayMetrics().density;
		// Divides by density and truncates toward zero: 1080 by 1920 px at density 3.0 gives 360
		// by 640 dp.
		p.set((int) (p.x / density), (int) (p.y / density));
		return p;
	}
	
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static boolean isLandscape() {
		return isLandscape(ExFactory.getContext());
	}
}
