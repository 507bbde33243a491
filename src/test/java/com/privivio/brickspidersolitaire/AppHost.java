/*
 * Drives the whole app under Robolectric as a user would. launch comes first: it resets the
 * process, turns off the engine's update thread and opens the launcher activity; pass then
 * advances time step by step, running posted work, following started activities and stepping the
 * front engine by hand. Activities sit on a stack of ActivityControllers whose head is the screen
 * in front, and follow pushes, closes and resumes them as the app asks. Touch, key and click
 * helpers send input to the front dialog if one is showing, else to the front activity.
 */
package com.privivio.brickspidersolitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tiny.lib.misc.TestProcess;

/**
 * Test helper: the app's host. Starts its launcher activity and follows the intents it starts
 * for its own activities through a back stack, with the engine stepped by hand; lets time pass;
 * touches, keys and clicks as a user does. Intents for outside the app are kept in outside.
 */
public class AppHost {
    /**
     * Seconds tests let pass after an action so its effects show before they check the screen.
     */
    static final float SETTLE = 0.3f;
    /**
     * The head of the deque is the activity in front; push and peek both work at the head.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    final List<Intent> outside = new ArrayList<Intent>();

    public void launch() throws InterruptedException {
        TestProcess.restart();
        // With the update thread off, the engine only advances when pass() steps it, so game time
        // depends only on how long tests pass.
        Engine.setUpdateThreadEnabled(false);
        open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        pass(SETTLE);
    }

    public Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("the app has ended");
        return stack.peek().get();
    }

    BaseGameActivity game() {
        if (!(top() instanceof BaseGameActivity)) throw new IllegalStateException("no engine screen in front");
        return (BaseGameActivity) top();
    }

    void open(Intent intent) {
        // The current front is paused and stopped before the new one is set up, the order of a
        // real start.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        try {
            // The class comes from the intent's component, so an intent without one would fail
            // here; follow only calls this for intents that name one.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app's activities that were asked for, collects the others, closes finished ones. */
    void follow() {
        // Drains every activity start recorded since the last call; each comes out once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(intent);
            } else {
                outside.add(intent);
            }
        }
        boolean topClosed = false;
        // Iterates over a copy because finished controllers are removed from the stack inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack)) {
            if (c.get().isFinishing()) {
                // Only the front one is running and needs pausing and stopping; those below were
                // stopped when something opened over them.
                if (c == stack.peek()) {
                    c.pause().stop();
                    topClosed = true;
                }
                c.destroy();
                stack.remove(c);
            }
        }
        // The new front is restarted and resumed only when the front itself closed; closing one
        // below changes nothing on screen.
        if (topClosed && !stack.isEmpty()) stack.peek().restart().resume();
    }

    /** Seconds pass: engine steps, the main looper, and real time for the game's own threads. */
    void pass(float seconds) throws InterruptedException {
        // Each step of GameHost.STEP: dialog work and started activities first, then one engine
        // update if an engine screen is in front, then the main looper advanced and real time
        // slept for the same step so the game's own threads progress.
        for (float t = 0; t < seconds; t += GameHost.STEP) {
            runPosted();
            follow();
            if (!stack.isEmpty() && top() instanceof BaseGameActivity) game().getEngine().onUpdate(GameHost.STEP);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (GameHost.STEP * 1000)));
            Thread.sleep((long) (GameHost.STEP * 1000));
        }
        // One more round after the loop catches what the final step posted or started.
        runPosted();
        follow();
    }

    /** Robolectric never attaches a dialog's window, so what its views post would never run. */
    public static void runPosted() {
        // For each shown dialog the decor view's private run queue is handed to the main looper
        // through reflection.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            try {
                View decor = dialog.getWindow().getDecorView();
                java.lang.reflect.Method queue = View.class.getDeclaredMethod("getRunQueue");
                queue.setAccessible(true);
                Object actions = queue.invoke(decor);
                actions.getClass().getMethod("executeActions", android.os.Handler.class)
                        .invoke(actions, new android.os.Handler(Looper.getMainLooper()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The idle then runs everything ready on the main looper, including what was just handed
        // over.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drag(BaseGameActivity game, float x1, float y1, float x2, float y2) {
        GameHost.touch(game, MotionEvent.ACTION_DOWN, x1, y1);
        // Ten moves split the path evenly, e.g. x from 100 to 200 goes 110, 120 … 200, so the game
        // sees gradual motion.
        for (int i = 1; i <= 10; i++) {
            GameHost.touch(game, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        GameHost.touch(game, MotionEvent.ACTION_UP, x2, y2);
    }

    void key(Activity activity, int code) {
        Dialog dialog = dialog();
        // With a dialog showing, back goes to the dialog rather than the activity; other keys
        // still go to the activity.
        if (dialog != null && code == KeyEvent.KEYCODE_BACK) {
            dialog.onBackPressed();
            return;
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog down and returns the first one still showing,
        // skipping those dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Clicks what shows the text: in the front dialog if there is one, else on the screen. */
    void click(String text) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        if (!click(root, text)) throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }

    public static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                // A row on screen is the list's child at its position minus the first visible one,
                // e.g. first visible 3 makes row 5 child 2; a row off screen is built from the
                // adapter just to search its text.
                View row = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()
                        ? list.getChildAt(i - list.getFirstVisiblePosition()) : list.getAdapter().getView(i, null, (ViewGroup) list);
                View label = row == null ? null : showing(row, text);
                if (label != null) {
                    // a row's own clickable part takes the click, as under a finger
                    for (View v = label; ; v = (View) v.getParent()) {
                        if (v.hasOnClickListeners()) {
                            v.performClick();
                            return true;
                        }
                        if (v == row) break;
                    }
                    // With no listener on the way, the list gets an item click with the row's
                    // position and id.
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Climbs from the text view to the nearest clickable ancestor or one with a listener;
            // if none is found the text view itself is clicked.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable() || v.hasOnClickListeners()) {
                    v.performClick();
                    return true;
                }
            }
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are tried in order, so the first match in depth-first order takes the
                // click.
                if (click(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The text view in the view that shows the text, or null. */
    public static View showing(View view, String text) {
        // Only an exact match of the whole text counts.
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString()) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = showing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

}
