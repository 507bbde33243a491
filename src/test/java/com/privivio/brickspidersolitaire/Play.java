/*
 * Boots the app from its launcher activity, then runs each script line as a command and prints
 * what is on screen after it. Commands drive the app through the AppHost and GameHost helpers
 * (launch, top, tap, drag, key, click, pass), and print reads the shared outside and stack state.
 * The views, entities and describe methods then walk the Android view trees, the dialogs still
 * showing and the AndEngine scene chain into indented text lines.
 */
package com.privivio.brickspidersolitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Locale;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.scene.menu.item.decorator.ColorMenuItemDecorator;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host: runs the app under Robolectric from its launcher activity and plays the
 * commands of the file named by the property play.file, or of stdin, printing the screens after
 * each. Started by ./play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Play extends AppHost {
    /**
     * Every report line goes through this stream.
     */
    final PrintStream out = System.out;

    /**
     * Runs the Play test through JUnitCore so it can start as a plain program. Failure traces go
     * to stderr, and the exit status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String file = System.getProperty("play.file");
        // A missing or empty play.file property means the script is read from stdin.
        BufferedReader in = new BufferedReader(file == null || file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
        // The screen is printed once before any command, so the starting state shows.
        launch();
        print();
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped silently, with no echo and no
            // print.
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            // A RuntimeException, such as a bad number, a missing argument or an unknown command,
            // is reported and the script goes on. Checked exceptions end the test.
            try {
                command(line);
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            // The screen is printed after failed commands too.
            print();
        }
    }

    /**
     * Splits off the verb at the first run of whitespace and splits the rest into arguments, so
     * "drag 10 20 300 20" gives verb drag and four numbers. The click and shot commands take the
     * whole remainder, so a name with spaces stays whole.
     */
    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
        // The top activity is read before the command runs, so key and shot act on the screen as
        // it was.
        Activity top = top();
        switch (w[0]) {
            case "tap":
                GameHost.tap(game(), Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                break;
            case "drag":
                drag(game(), Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                break;
            case "key":
                // Any argument other than "menu" sends the back key.
                key(top, "menu".equals(a[0]) ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK);
                break;
            case "click":
                click(w[1]);
                break;
            case "wait":
                // Passes exactly the given amount and returns early, skipping the settle pass
                // below.
                pass(Float.parseFloat(a[0]));
                return;
            // Does nothing, so only the screen print that follows happens.
            case "dump":
                return;
            case "shot":
                shot(top, w[1]);
                return;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
        // Tap, drag, key and click get a settle pass so their effects show before the print.
        pass(SETTLE);
    }

    void shot(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The size is clamped to at least 1x1 because createBitmap rejects a zero width or height,
        // as for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("saved " + file);
    }

    /**
     * Prints, in this order: intents that left the app, then either the end of the app or the top
     * activity's views, the interstitial count, the dialogs and the scene chain.
     */
    void print() {
        for (Intent intent : outside) out.println("outside the app: " + intent.toUri(0));
        // Cleared after printing, so each intent is reported once.
        outside.clear();
        if (stack.isEmpty()) {
            out.println("the app has ended");
            return;
        }
        Activity activity = top();
        out.println("activity: " + activity.getClass().getSimpleName());
        views(activity.getWindow().getDecorView(), "  ");
        if (InterstitialAd.getShowCount() > 0) out.println("  interstitials shown: " + InterstitialAd.getShowCount());
        // The shown-dialogs list can hold dialogs already dismissed, so only those still showing
        // are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            out.println("  dialog:");
            views(dialog.getWindow().getDecorView(), "    ");
        }
        if (activity instanceof BaseGameActivity) {
            Scene scene = ((BaseGameActivity) activity).getEngine().getScene();
            // Follows the child-scene chain down from the engine's scene. The first is labelled
            // "scene" and each deeper one "child scene".
            for (int depth = 0; scene != null; scene = scene.getChildScene(), depth++) {
                out.println("  " + (depth == 0 ? "scene" : "child scene") + ": " + scene.getClass().getSimpleName());
                if (scene.getBackground() instanceof SpriteBackground && scene.isBackgroundEnabled()) {
                    out.println("    background " + describe(((SpriteBackground) scene.getBackground()).getSprite()));
                }
                entities(scene, "    ");
            }
        }
    }

    /**
     * Depth-first, with the same indent at every level, so nested views print as a flat list. An
     * invisible view hides its whole subtree, and only AdViews and TextViews with non-empty text
     * print.
     */
    void views(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdView) out.println(indent + "AdView, loads: " + ((AdView) view).getLoadCount());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    /**
     * Recurses with two more spaces per level, and an invisible entity hides its whole subtree. A
     * child prints as a menu item only under a MenuScene. For a ColorMenuItemDecorator, the colour
     * is read from the item it wraps.
     */
    void entities(IEntity parent, String indent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            IEntity e = parent.getChild(i);
            if (!e.isVisible()) continue;
            if (e instanceof IMenuItem && parent instanceof MenuScene) {
                IMenuItem item = (IMenuItem) e;
                Entity look = (Entity) (item instanceof ColorMenuItemDecorator ? ((ColorMenuItemDecorator) item).getMenuItem() : item);
                out.println(indent + "menu item \"" + GameHost.text(item) + "\"" + String.format(Locale.ROOT, " at %.0f,%.0f size %.0fx%.0f colour %.2f,%.2f,%.2f",
                        item.getX(), item.getY(), item.getWidth(), item.getHeight(), look.getRed(), look.getGreen(), look.getBlue()));
            } else if (e instanceof Sprite) {
                out.println(indent + "sprite " + describe((Sprite) e));
            } else if (e instanceof Text) {
                Text t = (Text) e;
                out.println(indent + "text \"" + t.getText() + "\"" + String.format(Locale.ROOT, " at %.0f,%.0f", t.getX(), t.getY()));
            }
            entities(e, indent + "  ");
        }
    }

    /**
     * Appends the texture cell to the asset name, then the position, the scaled size and the RGBA
     * colour. A null region leaves the cell out.
     */
    static String describe(Sprite s) {
        TextureRegion r = s.getTextureRegion();
        String cell = r == null ? "" : String.format(Locale.ROOT, " cell %d,%d %dx%d", r.getTexturePositionX(), r.getTexturePositionY(), r.getWidth(), r.getHeight());
        if (r instanceof TiledTextureRegion) {
            TiledTextureRegion t = (TiledTextureRegion) r;
            // For a tiled region, the cell moves to the current tile. A region at 0,0 with 80x120
            // tiles showing column 2, row 1 gives cell 160,120 80x120.
            cell = String.format(Locale.ROOT, " cell %d,%d %dx%d", r.getTexturePositionX() + t.getCurrentTileColumn() * t.getTileWidth(),
                    r.getTexturePositionY() + t.getCurrentTileRow() * t.getTileHeight(), t.getTileWidth(), t.getTileHeight());
        }
        return GameHost.asset(s) + cell + String.format(Locale.ROOT, " at %.0f,%.0f size %.0fx%.0f colour %.2f,%.2f,%.2f,%.2f",
                s.getX(), s.getY(), s.getWidthScaled(), s.getHeightScaled(), s.getRed(), s.getGreen(), s.getBlue(), s.getAlpha());
    }
}
