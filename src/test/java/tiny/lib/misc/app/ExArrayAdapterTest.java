/*
 * Checks ExArrayAdapter on a ListView with Rows, which builds a TextView for each row, appends "
 * *" when the lowest bit of the row state is set, and filters by substring. The test sets the
 * selection, toggles it and selects all, then runs a filter; the selection must survive the
 * filter.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.app.renderers.Renderers;

@RunWith(RobolectricTestRunner.class)
public class ExArrayAdapterTest {

    static class Rows extends Renderers.GenericMatcher<String> {
        @Override
        public View inflateView(IExAdapter<String> adapter, String item, ViewGroup parent, int type) {
            return new TextView(adapter.getContext());
        }

        @Override
        public void fillView(IExAdapter<String> adapter, String item, int position, View view, int state, int type) {
            ((TextView) view).setText(item + ((state & 1) != 0 ? " *" : ""));
        }

        @Override
        protected boolean matchesAny(String item, String query) {
            // An item stays in the filtered list when it contains the query, so "e" keeps ace and
            // queen and drops king.
            return item.contains(query);
        }
    }

    String row(ListView list, int position) {
        // Passing no convertView makes each call run inflateView and fillView anew, so the text
        // reflects the current selection.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void aListShowsItsItemsWithTheirSelectionAndFilters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        ExArrayAdapter<String> adapter = new ExArrayAdapter<String>(activity,
                new ArrayList<String>(Arrays.asList("ace", "king", "queen")), new Rows());
        list.setAdapter(adapter);

        assertEquals(3, list.getCount());
        assertEquals("king", row(list, 1));
        adapter.selectItem(1, true);
        assertEquals("king *", row(list, 1));
        assertEquals("[king]", new ArrayList<String>(adapter.getSelected()).toString());
        // Toggling the selected king clears it, so nothing is selected before selectAll.
        adapter.toggleItem(1);
        assertFalse(adapter.isSelected("king"));
        adapter.selectAll();
        assertEquals(3, adapter.getSelectedCount());
        assertTrue(adapter.isSelected(2));

        adapter.getFilter().filter("e");
        shadowOf(Looper.getMainLooper()).idle();
        // The filter publishes its result through the main looper, so this polls up to 200 times
        // at 10 ms intervals until the count leaves 3.
        for (int i = 0; i < 200 && adapter.getCount() == 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        assertEquals(2, list.getCount());
        // Queen is now at position 1 and is still marked, since the selection from selectAll
        // outlived the filter.
        assertEquals("queen *", row(list, 1));
    }
}
