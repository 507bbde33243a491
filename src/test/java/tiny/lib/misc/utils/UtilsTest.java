/*
 * Checks three helper classes. StrUtils covers null and blank tests, integer parsing with a
 * fallback, join and explode, capitalising, MD5 and loose comparison. ResourceUtils looks up
 * resources by name and falls back to defaults. IntentUtils opens a market page: it uses a web URL
 * when no activity handles market: links, and the market scheme once one does.
 */
package tiny.lib.misc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.TestProcess;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void strUtilsParsesJoinsSplitsAndHashes() {
        assertTrue(StrUtils.isNullOrEmpty(null) && StrUtils.isNullOrEmpty(""));
        assertTrue(StrUtils.isNullOrWhitespace(" \t") && !StrUtils.isNullOrWhitespace(" a"));
        assertEquals(42, StrUtils.toInt("42", -1));
        // toInt gives the supplied default when the text is not a whole number, so "4x" gives -1.
        assertEquals(-1, StrUtils.toInt("4x", -1));
        assertEquals("a.b.c", StrUtils.join(".", StrUtils.explode(".", "a.b.c")));
        // The separator is taken literally rather than as a regular expression, so "a+b" splits
        // into a and b.
        assertArrayEquals(new String[] {"a", "b"}, StrUtils.explode("+", "a+b"));
        assertEquals("", StrUtils.join(",", new String[0]));
        assertEquals("Ace", StrUtils.upCaseFirstLetter("ace"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StrUtils.MD5Sum("abc").toLowerCase());
        // equalsNonStrict returns an int score: these two strings, which differ only in case and a
        // hyphen, score 100.
        assertEquals(100, StrUtils.equalsNonStrict("A-b", "ab"));
    }

    @Test
    public void resourcesAreFoundByNameOrFallBackToTheirDefaults() {
        Context app = RuntimeEnvironment.getApplication();
        String name = app.getString(app.getResources().getIdentifier("app_name", "string", app.getPackageName()));
        assertEquals(name, ResourceUtils.getNamedResourceString(app, "app_name", "none"));
        assertEquals("none", ResourceUtils.getNamedResourceString(app, "no_such_string", "none"));
        // an unknown name gives the default as it is, unformatted
        assertEquals("%d left", ResourceUtils.getNamedResourceString(app, "no_such_format", "%d left", 7));
        assertEquals(5, ResourceUtils.getNamedResourceInt(app, "no_such_integer", 5));
        int id = ResourceUtils.getNamedResourceId(app, "string", "app_name");
        assertTrue(id != 0);
        // getNameResourceId parses an "R.type.name" string into the same id that
        // getNamedResourceId finds from type and name; "R.string" has no name part and gives 0.
        assertEquals(id, ResourceUtils.getNameResourceId(app, "R.string.app_name"));
        assertEquals(0, ResourceUtils.getNameResourceId(app, "R.string"));
    }

    @Test
    public void marketLinksOpenTheMarketAppOrElseTheWebPage() {
        // Points ExFactory at this test's application; with a null context, the developer link
        // below is started from the application.
        TestProcess.restart();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No installed activity handles market: links yet, so the call falls back to the web page.
        IntentUtils.showMarketAppNC(activity, "a.b");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://market.android.com/details?id=a.b&feature=search_result", web.getDataString());

        ComponentName market = new ComponentName("com.android.vending", "Market");
        // An exported activity with a VIEW filter for the market scheme and the default category
        // makes market intents resolvable, so the next call uses market:.
        ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(market);
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(market, filter);
        IntentUtils.showMarketAppNC(activity, "a.b");
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
        IntentUtils.showMarketDeveloperNC(null, "Dev");
        Intent developer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://search?q=pub:Dev", developer.getDataString());
        // Because it is started from the application rather than an activity, the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertFalse((developer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
    }
}
