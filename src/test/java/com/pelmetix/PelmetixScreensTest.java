/*
 * Drives each dialog, preference and control through PelmetixHost much as a user would.
 * Preferences are built from attribute sets and placed on a fresh settings screen. Each is opened
 * by clicking its visible text, then checked through its getters and through the SharedPreferences
 * key it was given. Dialogs that fill from the file system or from MediaStore get real files under
 * external storage and the Images provider, whose static list each album test sets before showing.
 * waitFor polls until rows filled in the background arrive, and rows, shows and slide lay the
 * window out first, since adapter views only have children and sizes after measuring.
 */
package com.pelmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.EditText;
import android.widget.SeekBar;

import com.pelmetix.app.DirectorySelectionDialog;
import com.pelmetix.lib.controls.DateTimeEdit;
import com.pelmetix.lib.preference.DateTimePreference;
import com.pelmetix.lib.preference.ExpandablePreferenceCategory;
import com.pelmetix.lib.preference.ImagePreference;
import com.pelmetix.lib.preference.RatePreference;
import com.pelmetix.lib.utils.SharedPrefsArray;
import com.pelmetix.widgets.HorizontalListView;
import com.pelmetix.widgets.OverlayImageView;
import com.pelmetix.widgets.preference.CheckBoxActionPreference;
import com.pelmetix.widgets.preference.EnumActionPreference;
import com.pelmetix.lib.preference.DurationPreference;
import com.pelmetix.lib.preference.InlineDurationPreference;
import com.pelmetix.lib.preference.InlineSliderPreference;
import com.pelmetix.lib.preference.SliderPreference;
import com.pelmetix.app.GalleryAlbumSelectionDialog;
import com.pelmetix.widgets.FilesListView;
import com.pelmetix.widgets.preference.GravityPreference;

import java.io.File;
import java.util.Calendar;
import java.util.Set;
import android.preference.PreferenceActivity;
import android.widget.GridView;

import com.pelmetix.app.ColorPickerDialog;
import com.pelmetix.lib.widget.ViewPagerHeader;
import com.pelmetix.widgets.preference.ColorMultiChoicePreference;
import com.pelmetix.widgets.preference.ColorPickerSwatchesPreference;
import com.privivio.brickspidersolitaire.AppHost;
import com.privivio.brickspidersolitaire.GameHost;
import com.pelmetix.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.utils.ArrayUtils;

/** Each of com.pelmetix's dialogs, preferences and controls opens from its own code and does its job. */
@RunWith(RobolectricTestRunner.class)
public class PelmetixScreensTest {

    @Test
    public void theColorPickerTakesHexAndHueAndValueAndReturnsThePick() {
        Activity activity = PelmetixHost.host();
        ColorPickerDialog picker = new ColorPickerDialog(activity, true, 0xFF112233);
        picker.show();
        PelmetixHost.idle();
        // Laying out the decor view gives the hue strip and the value square real sizes, which the
        // fractional touches below are scaled from.
        PelmetixHost.layout(picker.getWindow().getDecorView());
        EditText hex = (EditText) picker.findViewById(R.id.color_hex);
        // The hex field shows the colour alpha first, as eight upper-case digits, so 0xFF112233
        // reads back as #FF112233.
        assertEquals("#FF112233", hex.getText().toString());
        // Typing in the hex field changes the current colour at once, alpha included, with no
        // confirm step.
        hex.setText("#8000FF00");
        assertEquals(0x8000FF00, picker.getCurrentColor());
        // the hue strip's far end is red again; the value square's top right is full colour
        PelmetixHost.touch(picker.findViewById(R.id.color_hsv_hue), 1, 1);
        PelmetixHost.touch(picker.findViewById(R.id.color_hsv_value), 1, 0);
        // The alpha typed earlier survives the touches: 0x80 stays while the colour part becomes
        // 0xFF0000.
        assertEquals(0x80FF0000, picker.getCurrentColor());
        // Touching the middle of the value square should give saturation and value near 0.5 each;
        // the 0.02 tolerance allows for the touch landing on a whole pixel.
        PelmetixHost.touch(picker.findViewById(R.id.color_hsv_value), 0.5f, 0.5f);
        float[] hsv = new float[3];
        Color.colorToHSV(picker.getCurrentColor(), hsv);
        assertEquals(0.5f, hsv[1], 0.02f);
        assertEquals(0.5f, hsv[2], 0.02f);
        // The hex field follows the touches too, written as "#" plus the upper-case hex of the
        // whole int.
        assertEquals("#" + Integer.toHexString(picker.getCurrentColor()).toUpperCase(), hex.getText().toString());
        // getColor still holds the starting colour, because nothing has been confirmed yet.
        assertEquals(0xFF112233, picker.getColor());
        // Pressing the button with this text copies the current colour into getColor and closes
        // the dialog.
        PelmetixHost.click(activity, "Tap to select");
        assertEquals(picker.getCurrentColor(), picker.getColor());
        assertFalse(picker.isShowing());
    }

    @Test
    public void swatchAndMultiColourPreferencesStoreThePickedColours() {
        // Both preferences read their choices from the same colour array resource, given as the
        // entries attribute.
        ColorPickerSwatchesPreference swatch = new ColorPickerSwatchesPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "swatch", android.R.attr.title, "Colour", android.R.attr.entries, "@array/color_swatches"));
        ColorMultiChoicePreference multi = new ColorMultiChoicePreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "colors", android.R.attr.title, "Colours", android.R.attr.entries, "@array/color_swatches"));
        PreferenceActivity screen = PelmetixHost.settings(swatch, multi);

        // Clicking the title opens a dialog whose paging header has a Swatches page and a Custom
        // page.
        PelmetixHost.click(screen, "Colour");
        Dialog dialog = AppHost.dialog();
        ViewPagerHeader header = (ViewPagerHeader) dialog.findViewById(R.id.header);
        assertEquals("Swatches", header.getTitle(0));
        assertEquals("Custom", header.getTitle(1));
        GridView grid = (GridView) dialog.findViewById(R.id.grid);
        // A single-choice swatch commits as soon as a cell is clicked: no OK is pressed, the
        // dialog closes, and the colour at grid position 3 is both returned and stored under the
        // key.
        PelmetixHost.clickItem(grid, 3);
        assertFalse(dialog.isShowing());
        assertEquals(0xFF4CAF50, swatch.getColor());
        assertEquals(0xFF4CAF50, swatch.getSharedPreferences().getInt("swatch", 0));

        // In the multi-choice dialog, clicks toggle cells, and the chosen set is stored only when
        // OK is pressed.
        PelmetixHost.click(screen, "Colours");
        grid = (GridView) AppHost.dialog().findViewById(R.id.grid);
        PelmetixHost.clickItem(grid, 0);
        PelmetixHost.clickItem(grid, 4);
        PelmetixHost.click(screen, "OK");
        // The picks are stored as one string of ints. They are parsed back and sorted so the check
        // does not depend on the stored order, and the expected text is built from the same signed
        // ints.
        String stored = multi.getSharedPreferences().getString("colors", "");
        int[] colours = ArrayUtils.stringToIntArray(stored, new int[0]);
        java.util.Arrays.sort(colours);
        assertEquals("[" + 0xFF2196F3 + ", " + 0xFFF44336 + "]", java.util.Arrays.toString(colours));
    }

    /** Waits for a list that fills in the background. */
    static void waitFor(android.widget.AdapterView<?> list, int count) throws InterruptedException {
        // waitUntil polls for about 2 s at most; the assert after it checks the exact count, so a
        // list that never fills, or shows extra rows, fails here.
        PelmetixHost.waitUntil(() -> list.getCount() >= count);
        assertEquals(count, list.getCount());
    }

    /**
     * Returns the title text of each row now laid out as a child, in screen order; child index and
     * adapter position match only while the list is scrolled to its top.
     */
    static java.util.List<String> rows(android.widget.AdapterView<?> list) {
        // Layout comes first because an adapter view creates its child rows only while being laid
        // out.
        PelmetixHost.layout(list.getRootView());
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View title = list.getChildAt(i).findViewById(R.id.title);
            rows.add(((TextView) title).getText().toString());
        }
        return rows;
    }

    @Test
    public void theFolderDialogBrowsesTheFoldersItIsShown() throws Exception {
        // The tree made under external storage has two folders and a file at the root, and a
        // subfolder and a file inside Photos.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Photos/Summer").mkdirs();
        new File(root, "Photos/beach.jpg").createNewFile();
        new File(root, "Music").mkdirs();
        new File(root, "notes.txt").createNewFile();
        Activity activity = PelmetixHost.host();
        DirectorySelectionDialog dialog = new DirectorySelectionDialog(activity);
        dialog.show();
        PelmetixHost.idle();
        FilesListView files = (FilesListView) dialog.findViewById(R.id.file_list);
        waitFor(files, 3);
        // The root is expected to list the parent entry and then the two folders, and not
        // notes.txt.
        assertEquals("[.., Music, Photos]", rows(files).toString());
        // Position 2 is Photos, since position 0 is the parent entry.
        PelmetixHost.clickItem(files, 2);
        // The folder left also has three rows, so this waits for the new folder's own rows.
        PelmetixHost.waitUntil(() -> rows(files).contains("Summer"));
        // The current_dir text shows the absolute path of the folder entered.
        assertEquals(new File(root, "Photos").getAbsolutePath(), ((TextView) dialog.findViewById(R.id.current_dir)).getText().toString());
        assertEquals("[.., Summer, beach.jpg]", rows(files).toString());
    }

    /** The images of the device, as MediaStore gives them. */
    public static class Images extends ContentProvider {
        /**
         * Shared by every query and kept across tests because it is static; each album test clears
         * it and adds its own files before the provider is registered.
         */
        static final java.util.List<File> images = new java.util.ArrayList<File>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query the same way, ignoring uri, selection, arguments and order: one row
         * per listed file, with each requested column filled from that file.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File image : images) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The bucket id is the hash of the parent path, so images in one folder share
                    // a bucket; any column not named here gets the file's last-modified time.
                    if (projection[i].equals(MediaStore.Images.Media.BUCKET_ID)) row[i] = image.getParent().hashCode();
                    else if (projection[i].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) row[i] = image.getParentFile().getName();
                    else if (projection[i].equals(MediaStore.Images.Media.DATA)) row[i] = image.getAbsolutePath();
                    else row[i] = image.lastModified();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/*";
        }

        /**
         * Insert, delete and update change nothing: insert returns null and the other two report
         * zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theAlbumDialogListsTheMediaStoresAlbumsAndReturnsTheOnePicked() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The list is static, so it is emptied before this test's images go in.
        Images.images.clear();
        for (String path : new String[] {"DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/Cats/c.png"}) {
            File image = new File(root, path);
            image.getParentFile().mkdirs();
            // Each image is a real 4x4 PNG written to its path, so the file exists on disk with
            // image content.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(image));
            Images.images.add(image);
        }
        // Registers the provider under the media authority, which MediaStore content uris use, so
        // the dialog's queries are answered by Images.
        Robolectric.setupContentProvider(Images.class, "media");
        Activity activity = PelmetixHost.host();
        GalleryAlbumSelectionDialog dialog = new GalleryAlbumSelectionDialog(activity);
        final java.util.List<Set<String>> picked = new java.util.ArrayList<Set<String>>();
        dialog.setAlbumSelectedListener(new GalleryAlbumSelectionDialog.AlbumSelectedListener() {
            public void onAlbumSelected(Set<String> albums) {
                picked.add(albums);
            }
        });
        dialog.show();
        PelmetixHost.idle();
        ListView albums = (ListView) dialog.findViewById(android.R.id.list);
        // Three images in two folders give two albums, with Camera holding two of them.
        waitFor(albums, 2);
        java.util.List<String> titles = rows(albums);
        assertEquals("[Camera, Cats]", titles.toString());
        TextView summary = (TextView) albums.getChildAt(0).findViewById(R.id.summary);
        // The summary is expected to end with the folder path below storage and the folder's image
        // count.
        assertTrue(summary.getText().toString().endsWith("DCIM/Camera: 2 images"));
        // Clicking Cats hands the listener a set holding that folder's absolute path, and the
        // dialog closes.
        PelmetixHost.clickItem(albums, 1);
        assertEquals("[[" + new File(root, "Pictures/Cats").getAbsolutePath() + "]]", picked.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theAlbumDialogAddsOneSelectAllButtonHoweverOftenItShows() {
        GalleryAlbumSelectionDialog dialog = new GalleryAlbumSelectionDialog(PelmetixHost.host());
        // With multi-select on, the dialog is expected to put an action button in the row that
        // holds android.R.id.icon.
        dialog.setMultiSelectAllowed(true);
        // Showing the same dialog three times checks that each show leaves exactly one such
        // button, not one more per show.
        for (int shown = 1; shown <= 3; shown++) {
            dialog.show();
            PelmetixHost.idle();
            android.view.ViewGroup row = (android.view.ViewGroup) dialog.findViewById(android.R.id.icon).getParent();
            int buttons = 0;
            for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).getId() == R.id.action_button) buttons++;
            assertEquals(1, buttons);
            dialog.dismiss();
        }
    }

    @Test
    public void theGravityPreferenceStoresTheGravityPicked() {
        GravityPreference gravity = new GravityPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "gravity", android.R.attr.title, "Position"));
        PreferenceActivity screen = PelmetixHost.settings(gravity);
        PelmetixHost.click(screen, "Position");
        // Bottom and Right are picked in turn, and once OK is pressed they are expected to combine
        // into Gravity.BOTTOM | Gravity.RIGHT, stored as an int under the key.
        PelmetixHost.click(screen, "Bottom");
        PelmetixHost.click(screen, "Right");
        PelmetixHost.click(screen, "OK");
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, gravity.getValue());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, gravity.getSharedPreferences().getInt("gravity", 0));
    }

    static boolean shows(Activity screen, String text) {
        // Layout is needed first so the list rows exist for AppHost.showing to search; it returns
        // null when nothing shows the text.
        PelmetixHost.layout(screen.getWindow().getDecorView());
        return AppHost.showing(screen.getWindow().getDecorView(), text) != null;
    }

    /** Types the text into the front dialog's field and presses OK. */
    static void typeAndConfirm(Activity screen, String text) {
        // Finds the first EditText under the front dialog's decor view, so a dialog must already
        // be showing.
        EditText field = GameHost.find(AppHost.dialog().getWindow().getDecorView(), EditText.class);
        field.setText(text);
        PelmetixHost.click(screen, "OK");
    }

    /** Drags the row's seek bar to the fraction of its length. */
    static void slide(PreferenceActivity screen, float fraction) {
        PelmetixHost.layout(screen.getWindow().getDecorView());
        // Takes the first SeekBar in the preference list, so the screen should hold a single
        // slider row; the touch lands at the given fraction of its width, halfway down.
        SeekBar bar = GameHost.find(screen.getListView(), SeekBar.class);
        PelmetixHost.touch(bar, fraction, 0.5f);
    }

    @Test
    public void slidersStoreTheValueTypedOrSlidTo() {
        SliderPreference slider = new SliderPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "slider", android.R.attr.title, "Volume"));
        // Values run from 0 to 100 in steps of 5, so the 45 typed in the dialog is an allowed
        // value and is stored unchanged.
        slider.setValueRange(0, 100, 5);
        PreferenceActivity screen = PelmetixHost.settings(slider);
        PelmetixHost.click(screen, "Volume");
        typeAndConfirm(screen, "45");
        assertEquals(45, slider.getValue());
        assertEquals(45, slider.getSharedPreferences().getInt("slider", 0));

        InlineSliderPreference inline = new InlineSliderPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "inline", android.R.attr.title, "Speed"));
        inline.setMax(10);
        // settings calls TestProcess.restart again and builds a new screen holding only the inline
        // slider.
        screen = PelmetixHost.settings(inline);
        // Touching the far end of the bar sets the maximum, 10, which is stored under the key as
        // well.
        slide(screen, 1);
        assertEquals(10, inline.getValue());
        assertEquals(10, inline.getSharedPreferences().getInt("inline", 0));
    }

    @Test
    public void durationsStoreTheSecondsTypedOrSlidTo() {
        DurationPreference duration = new DurationPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "duration", android.R.attr.title, "Delay"));
        duration.setValueRange(0, 3600, 1);
        PreferenceActivity screen = PelmetixHost.settings(duration);
        PelmetixHost.click(screen, "Delay");
        // One minute thirty seconds parses to 90 seconds, inside the 0 to 3600 range.
        typeAndConfirm(screen, "1m 30s");
        assertEquals(90, duration.getValue());
        assertEquals(90, duration.getSharedPreferences().getInt("duration", 0));

        InlineDurationPreference inline = new InlineDurationPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "pause", android.R.attr.title, "Pause"));
        inline.setMax(120);
        screen = PelmetixHost.settings(inline);
        // Sliding to the end gives the 120 s maximum, and the row is expected to show it as 2m.
        slide(screen, 1);
        assertEquals(120, inline.getValue());
        assertTrue(shows(screen, "2m"));
    }

    @Test
    public void dateAndTimePickersStoreTheMomentPicked() {
        DateTimePreference when = new DateTimePreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "when", android.R.attr.title, "Alarm"));
        PreferenceActivity screen = PelmetixHost.settings(when);
        PelmetixHost.click(screen, "Alarm");
        android.view.View picker = AppHost.dialog().getWindow().getDecorView();
        // DatePicker months count from zero, so 4 is May, which the assert below writes as 5.
        GameHost.find(picker, DatePicker.class).updateDate(2030, 4, 17);
        TimePicker time = GameHost.find(picker, TimePicker.class);
        time.setCurrentHour(7);
        time.setCurrentMinute(45);
        PelmetixHost.click(screen, "OK");
        // The stored millis are split back into fields with Calendar's default zone and compared
        // as one string.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(when.getTimeInMillis());
        assertEquals("2030-5-17 7:45", expected.get(Calendar.YEAR) + "-" + (expected.get(Calendar.MONTH) + 1) + "-"
                + expected.get(Calendar.DAY_OF_MONTH) + " " + expected.get(Calendar.HOUR_OF_DAY) + ":" + expected.get(Calendar.MINUTE));
        // The same millis are stored as a long under the key.
        assertEquals(when.getTimeInMillis(), when.getSharedPreferences().getLong("when", 0));

        Activity form = PelmetixHost.plain();
        DateTimeEdit edit = new DateTimeEdit(form);
        form.setContentView(edit);
        // Clicking the edit opens the picker dialog; only the date is changed here, to 2 January
        // 2031, month 0 being January.
        edit.performClick();
        PelmetixHost.idle();
        picker = AppHost.dialog().getWindow().getDecorView();
        GameHost.find(picker, DatePicker.class).updateDate(2031, 0, 2);
        PelmetixHost.click(form, "OK");
        expected.setTimeInMillis(edit.getMillis());
        assertEquals(2031, expected.get(Calendar.YEAR));
        assertEquals(2, expected.get(Calendar.DAY_OF_MONTH));
        // After the pick, the edit is expected to show some text for the chosen moment.
        assertTrue(edit.getText().length() > 0);
    }

    @Test
    public void anExpandableCategoryHidesAndShowsItsChildren() {
        ExpandablePreferenceCategory category = new ExpandablePreferenceCategory(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "advanced", android.R.attr.title, "Advanced"));
        PreferenceActivity screen = PelmetixHost.settings(category);
        for (String title : new String[] {"Alpha", "Beta"}) {
            CheckBoxPreference child = new CheckBoxPreference(screen);
            child.setTitle(title);
            category.addPreference(child);
        }
        // The children are added after the screen is built, so idle runs what was posted before
        // the check that they show.
        PelmetixHost.idle();
        assertTrue(shows(screen, "Beta"));
        PelmetixHost.click(screen, "Advanced");
        // Collapsing hides the rows but keeps the children, so the count stays 2.
        assertFalse(shows(screen, "Beta"));
        assertEquals(2, category.getAllPreferenceCount());
        PelmetixHost.click(screen, "Advanced");
        assertTrue(shows(screen, "Beta"));
    }

    @Test
    public void actionPreferencesTakeTheirValueAndRunTheirAction() {
        CheckBoxActionPreference check = new CheckBoxActionPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "notify", android.R.attr.title, "Notify"));
        EnumActionPreference field = new EnumActionPreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "field", android.R.attr.title, "Board",
                        android.R.attr.entries, "@array/field_entries", android.R.attr.entryValues, "@array/field_values"));
        // The one listener records the key of each preference it is called for, so the list shows
        // which actions ran and in what order.
        final java.util.List<String> actions = new java.util.ArrayList<String>();
        Preference.OnPreferenceClickListener action = new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                actions.add(preference.getKey());
                return true;
            }
        };
        check.setActionClickListener(action);
        field.setOnActionClickListener(action);
        PreferenceActivity screen = PelmetixHost.settings(check, field);
        PelmetixHost.layout(screen.getWindow().getDecorView());
        // Clicking the check row's own view turns the check on.
        screen.findViewById(R.id.checkbox_action_pref).performClick();
        PelmetixHost.idle();
        assertTrue(check.isChecked());
        // Each action button runs the shared listener, the check's before the field's, which gives
        // the order expected below.
        screen.findViewById(R.id.checkbox_action_button).performClick();
        screen.findViewById(R.id.action_button).performClick();
        assertEquals("[notify, field]", actions.toString());
        PelmetixHost.click(screen, "Board");
        // The labels and values come from two separate arrays; picking the entry by its shown text
        // is expected to set the value "1".
        PelmetixHost.click(screen, "Three spheres of 6x9");
        assertEquals("1", field.getValue());
    }

    @Test
    public void theImageChooserOffersRecentImagesAndTheGallery() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "wall.png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(image));
        ImagePreference wallpaper = new ImagePreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.key, "wallpaper", android.R.attr.title, "Wallpaper"));
        PreferenceActivity screen = PelmetixHost.settings(wallpaper);
        // The recent list is written under the preference's own key before the dialog opens, so
        // the chooser has one recent image to offer.
        SharedPrefsArray recent = new SharedPrefsArray(wallpaper.getSharedPreferences(), "wallpaper");
        recent.insert(image.getAbsolutePath());
        recent.persist();
        PelmetixHost.click(screen, "Wallpaper");
        assertTrue(AppHost.dialog().isShowing());
        // The Gallery choice starts a pick activity for a result, asking for any image type.
        PelmetixHost.click(screen, "Gallery");
        Intent pick = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void theRatePreferenceOpensTheMarket() {
        RatePreference rate = new RatePreference(RuntimeEnvironment.getApplication(),
                PelmetixHost.attrs(android.R.attr.title, "Rate this app"));
        PreferenceActivity screen = PelmetixHost.settings(rate);
        // Clicking starts an activity whose data points at the store page for this app's own
        // package.
        PelmetixHost.click(screen, "Rate this app");
        Intent market = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertTrue(market.getDataString().contains("details?id=" + screen.getPackageName()));
    }

    @Test
    public void theHorizontalListShowsItsAdaptersItems() {
        Activity activity = PelmetixHost.plain();
        // Built with null attributes and given four rows; laying out at the host's phone size is
        // expected to create all four children.
        HorizontalListView list = new HorizontalListView(activity, null);
        ArrayAdapter<String> suits = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new java.util.ArrayList<String>(java.util.Arrays.asList("Spades", "Hearts", "Clubs", "Diamonds")));
        list.setAdapter(suits);
        activity.setContentView(list);
        PelmetixHost.layout(activity.getWindow().getDecorView());
        assertEquals(4, list.getChildCount());
        assertEquals("Hearts", ((TextView) list.getChildAt(1)).getText().toString());
        // Rows are placed left to right, each starting at or after the right edge of the one
        // before.
        assertTrue(list.getChildAt(1).getLeft() >= list.getChildAt(0).getRight());

        // the list follows its adapter when items go
        suits.remove("Diamonds");
        // ArrayAdapter.remove notifies the list by default, so the next layout keeps only two
        // children.
        suits.remove("Clubs");
        PelmetixHost.layout(activity.getWindow().getDecorView());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void anOverlayIsPaintedOverTheImage() {
        final java.util.List<String> painted = new java.util.ArrayList<>();
        // The subclass records when the overlay would be drawn instead of painting it.
        OverlayImageView view = new OverlayImageView(PelmetixHost.plain()) {
            @Override
            protected void drawOverlay(android.graphics.Canvas canvas, android.graphics.drawable.Drawable overlay) {
                painted.add("overlay");
            }
        };
        // The image drawable likewise records its own draw call.
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.BLUE) {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                painted.add("image");
            }
        });
        view.setOverlayResource(R.drawable.mark_tick);
        // A fixed 40x40 layout gives the view a size before it is drawn.
        view.layout(0, 0, 40, 40);
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // The image must be drawn before the overlay, so the overlay lands on top.
        assertEquals(java.util.Arrays.asList("image", "overlay"), painted);
    }
}
