/*
 * Helpers for tests of the engine activities. start resets the process and turns off the engine's
 * update thread, pass steps the engine and main looper by hand, and touch, tap and choose send
 * input given in 720x480 camera coordinates, scaled to the surface view. The query helpers read
 * the engine's scene graph: the innermost menu scene, the visible sprites showing an asset sorted
 * top to bottom, visible texts and menu labels. An asset is named by looking up the atlas source
 * under a sprite's texture region.
 */
package com.privivio.brickspidersolitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.scene.menu.item.decorator.ColorMenuItemDecorator;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tiny.lib.misc.TestProcess;

/**
 * Test helper: starts the app's engine activities with the engine stepped by hand, lets time pass,
 * and touches their screens in camera coordinates (720x480).
 */
public class GameHost {
    /**
     * One engine step, 1/30 of a second; AppHost.pass steps by the same amount.
     */
    public static final float STEP = 1 / 30f;

    public static <A extends Activity> ActivityController<A> start(Class<A> activity) {
        TestProcess.restart();
        Engine.setUpdateThreadEnabled(false);
        return Robolectric.buildActivity(activity).setup();
    }

    /** Lets the seconds pass: engine steps, the main looper, and other threads a moment to run. */
    public static void pass(BaseGameActivity activity, float seconds) {
        // STEP is added until the seconds are reached, so 0.1 s gives about three engine updates.
        for (float t = 0; t < seconds; t += STEP) {
            activity.getEngine().onUpdate(STEP);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs what the final step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(BaseGameActivity activity, int action, float x, float y) {
        View view = surface(activity);
        // Camera coordinates are scaled to the view's size, e.g. a 1440x960 view doubles them; a
        // view not yet laid out, of size 0, gets them unscaled.
        float scaleX = view.getWidth() > 0 ? view.getWidth() / 720f : 1;
        float scaleY = view.getHeight() > 0 ? view.getHeight() / 480f : 1;
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; the final 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * scaleX, y * scaleY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(BaseGameActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        // Idling after the up lets what the touch posted run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RenderSurfaceView surface(Activity activity) {
        return find(activity.getWindow().getDecorView(), RenderSurfaceView.class);
    }

    public static <V> V find(View view, Class<V> type) {
        // Depth-first, testing a view before its children, so the first match in tree order is
        // returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The menu shown over the scene, the innermost one. */
    public static MenuScene menu(Scene scene) {
        MenuScene menu = null;
        // Follows the chain of child scenes to its end and keeps the last menu scene found, so a
        // menu opened over another menu wins.
        for (Scene s = scene.getChildScene(); s != null; s = s.getChildScene()) {
            if (s instanceof MenuScene) menu = (MenuScene) s;
        }
        return menu;
    }

    /** The asset a sprite shows now, from the atlas part under its texture region. */
    public static String asset(Sprite sprite) {
        TextureRegion region = sprite.getTextureRegion();
        // The name tests compare is the toString() of the atlas source at the region's position in
        // its atlas; a region not in a BitmapTextureAtlas gives null.
        if (region == null || !(region.getTexture() instanceof BitmapTextureAtlas)) return null;
        Object source = ((BitmapTextureAtlas) region.getTexture())
                .getTextureAtlasSourceAt(region.getTexturePositionX(), region.getTexturePositionY());
        return source == null ? null : source.toString();
    }

    /** The visible sprites of the scene that show the asset, top to bottom. */
    public static java.util.List<Sprite> sprites(Scene scene, String asset) {
        java.util.List<Sprite> found = new java.util.ArrayList<Sprite>();
        // Only direct children of the scene are searched; sprites nested inside other entities are
        // not found.
        for (int i = 0; i < scene.getChildCount(); i++) {
            IEntity e = scene.getChild(i);
            if (e instanceof Sprite && e.isVisible() && asset.equals(asset((Sprite) e))) found.add((Sprite) e);
        }
        java.util.Collections.sort(found, TOP_TO_BOTTOM);
        return found;
    }

    public static final java.util.Comparator<Sprite> TOP_TO_BOTTOM = new java.util.Comparator<Sprite>() {
        public int compare(Sprite a, Sprite b) {
            // A smaller y is higher on screen, so ascending y sorts top to bottom.
            return Float.compare(a.getY(), b.getY());
        }
    };

    public static int count(Scene scene, String asset) {
        return sprites(scene, asset).size();
    }

    /** The visible texts of the scene. */
    public static java.util.List<String> texts(Scene scene) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < scene.getChildCount(); i++) {
            IEntity e = scene.getChild(i);
            // Direct visible Text children only, in child order.
            if (e instanceof Text && e.isVisible()) texts.add(((Text) e).getText());
        }
        return texts;
    }

    public static String text(IMenuItem item) {
        // A colour decorator wraps the text item, so it is unwrapped before the cast to Text.
        IMenuItem inner = item instanceof ColorMenuItemDecorator ? ((ColorMenuItemDecorator) item).getMenuItem() : item;
        return ((Text) inner).getText();
    }

    /** Taps the menu item that shows the text. */
    public static void choose(BaseGameActivity activity, String label) {
        MenuScene menu = menu(activity.getEngine().getScene());
        // Taps the centre of the first item whose label matches, taking the item's position as
        // camera coordinates.
        for (IMenuItem item : menu.getMenuItems()) {
            if (text(item).equals(label)) {
                tap(activity, item.getX() + item.getWidth() / 2, item.getY() + item.getHeight() / 2);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }
}
