/*
 * Reads screen facts from a Context: the default display's size in pixels or dp, the display
 * metrics, and whether the configuration is landscape. The size helpers all go through
 * getDisplaySize, which fills a Point the caller passes in so one object can be reused across
 * calls.
 */
package com.lanlelin.cardgames.engine.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {

    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    /**
     * Fills and returns p, and allocates a new Point only when p is null.
     */
    public static Point getDisplaySize(Context ctx, Point p) {
        if (p == null) {
            p = new Point();
        }
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        p.set(d.getWidth(), d.getHeight());
        return p;
    }

    public static int getDisplayWidth(Context ctx) {
        Point p = new Point();
        getDisplaySize(ctx, p);
        return p.x;
    }

    public static int getDisplayHeight(Context ctx) {
        Point p = new Point();
        getDisplaySize(ctx, p);
        return p.y;
    }

    public static Point getDisplaySizeDp(Context ctx, Point p) {
        Point r = getDisplaySize(ctx, p);
        float densityRatio = ctx.getResources().getDisplayMetrics().density;
        // Divides each pixel side by density and truncates, so 1080 px at density 3.0 gives 360
        // dp.
        r.set((int) ((float) r.x / densityRatio),
                (int) ((float) r.y / densityRatio));
        return r;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

}
