package com.pelmetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privivio.brickspidersolitaire.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;

import tiny.lib.misc.TestProcess;

/** Test helper: hosts com.pelmetix's preferences and dialogs as a caller does, and uses them as a user does. */
public class PelmetixHost {
    /** A screen to hold the preferences. */
    public static class Screen extends PreferenceActivity {
    }

    public static PreferenceActivity settings(Preference... prefs) {
        TestProcess.restart();
        PreferenceActivity activity = Robolectric.buildActivity(Screen.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        activity.setPreferenceScreen(screen);
        for (Preference pref : prefs) screen.addPreference(pref);
        idle();
        return activity;
    }

    public static PreferenceActivity host() {
        return settings();
    }

    /** A plain screen, for a control of its own. */
    public static Activity plain() {
        TestProcess.restart();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Android attributes by id, values as in XML. */
    public static AttributeSet attrs(Object... idsAndValues) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < idsAndValues.length; i += 2) builder.addAttribute((Integer) idsAndValues[i], (String) idsAndValues[i + 1]);
        return builder.build();
    }

    public static void idle() {
        AppHost.runPosted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the background posts until done holds, for 2 s at most. */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Clicks what shows the text, in the front dialog if one shows. */
    public static void click(Activity activity, String text) {
        Dialog dialog = AppHost.dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        layout(root);
        if (!AppHost.click(root, text)) throw new AssertionError("nothing shows \"" + text + "\"");
        idle();
    }

    /** Clicks the row of the list at the position, as shown. */
    public static void clickItem(android.widget.AdapterView<?> list, int position) {
        layout(list.getRootView());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Lays the view out at a phone's size, as a window would. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /** A touch down and up on the view at a fraction of its width and height. */
    public static void touch(View view, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, fx * view.getWidth(), fy * view.getHeight(), 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }
}
