/*
 * Starts the app's real activities under Robolectric and checks what each screen holds. The checks
 * cover the launcher's main menu and resource factories, the deal for each board field, a settings
 * choice reaching Config, the help page URL and the more-apps list. Game screens are started and
 * advanced through GameHost, and most tests call TestProcess.restart first. The deal test calls it
 * again for each field before writing its setting.
 */
package com.privivio.brickspidersolitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlelin.cardgames.engine.HelpActivity;
import com.lanlelin.cardgames.engine.MoreAppsActivity;
import com.lanlelin.cardgames.engine.holders.Holders;
import com.lanlelin.cardgames.engine.utils.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tiny.lib.misc.TestProcess;

/** Each screen of the app opens, from the real app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void theLauncherOpensTheMainMenu() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent resolved from the package must name MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = GameHost.start(MainActivity.class).get();
        // The engine is advanced half a unit so the menu scene exists before its items are read.
        GameHost.pass(main, 0.5f);
        List<String> items = new ArrayList<String>();
        for (IMenuItem item : GameHost.menu(main.getEngine().getScene()).getMenuItems()) items.add(GameHost.text(item));
        assertEquals(Arrays.asList("New game", "Options", "More games", "Privacy policy", "Quit"), items);
        // the resource factories the engine reads are the app's
        assertEquals("Brick Spider Solitaire", Holders.GlobalFactoryResourcesInstance.getAppInfo().getAppName());
        assertEquals(720, Holders.GlobalFactoryResourcesInstance.getCameraWidth());
        assertEquals(SettingsActivity.class, Holders.ActivityFactoryResourcesInstance.getSettingsActivityClass());
    }

    @Test
    public void aNewGameDealsTheBoardOfEachField() {
        // Each row gives, for one field: the sign count, two factors whose product is the cell
        // count, and the number of empty cells. Field 0 expects 4 signs and 5*8-1 = 39 cards.
        int[][] fields = { {4, 5, 8, 1}, {3, 6, 9, 2}, {4, 6, 11, 1} };
        for (int field = 0; field < 3; field++) {
            TestProcess.restart();
            // The field is written to Config before the activity starts, so the deal uses it.
            Config.get().putString(R.string.cfg_field, Integer.toString(field));
            GameActivity game = GameHost.start(GameActivity.class).get();
            GameHost.pass(game, 0.5f);
            Scene scene = game.getEngine().getScene();
            int[] f = fields[field];
            assertEquals(f[0], GameHost.count(scene, "gfx/sign_on.png") + GameHost.count(scene, "gfx/sign_off.png"));
            // Exactly one of the signs is in the on state.
            assertEquals(1, GameHost.count(scene, "gfx/sign_on.png"));
            assertEquals(6, GameHost.count(scene, "gfx/backholder.png"));
            // Both tile images count as cards, so face-up and covered cards are counted together.
            int cards = GameHost.count(scene, "gfx/carddeck_tiled1.png") + GameHost.count(scene, "gfx/bg1.png");
            assertEquals(f[1] * f[2] - f[3], cards);
            assertTrue(GameHost.texts(scene).contains("Moves: 0"));
            // Finished before the next field's restart.
            game.finish();
        }
    }

    @Test
    public void aChangeOnTheSettingsScreenLandsInTheGameSettings() {
        TestProcess.restart();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference suits = (ListPreference) settings.findPreference("cfg_suits");
        assertEquals("Suits", suits.getTitle());
        assertTrue(settings.findPreference("cfg_field") != null && settings.findPreference("cfg_gamecardback") != null);
        // The row is found by identity among the adapter items. It stays -1 if the preference is
        // absent.
        int row = -1;
        for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
            if (settings.getListView().getAdapter().getItem(i) == suits) row = i;
        }
        // Calling the list's click listener directly acts as a tap on the Suits row and opens its
        // choice dialog.
        settings.getListView().getOnItemClickListener().onItemClick(settings.getListView(), null, row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The third choice is "Four suits", and the value expected in Config below is "4".
        assertEquals("Four suits", choices.getAdapter().getItem(2));
        shadowOf(choices).performItemClick(2);
        // the list posts its dismiss to the dialog's window, which Robolectric never attaches
        dialog.dismiss();
        // Runs the work posted to the main looper so the choice is stored before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", Config.get().getString(R.string.cfg_suits, R.string.def_suits));
    }

    @Test
    public void theHelpScreenLoadsItsPage() {
        TestProcess.restart();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView view = (WebView) help.findViewById(R.id.view);
        assertEquals("file:///android_asset/help/en/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theMoreAppsScreenListsItsEntry() {
        TestProcess.restart();
        MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        ListView list = more.getListView();
        // The list must hold exactly one entry.
        assertEquals(1, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.app_name);
        assertEquals("More games by the developer", name.getText().toString());
    }
}
