/*
 * Color picker preference whose dialog has two pages: a grid of preset swatches and the inherited
 * custom picker. The dialog layout is swapped for one with a ViewPager and a tab header. The
 * parent's picker view is inflated as the custom page, and the parent's binding is pointed at that
 * page. Tapping a swatch sets the color and dismisses the dialog.
 */
package com.pelmetix.widgets.preference;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelmetix.app.SwatchesAdapter;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.DisplayUtils;
import com.pelmetix.lib.widget.SimplePagerAdapter;
import com.pelmetix.lib.widget.ViewPagerHeader;
import com.pelmetix.widgets.R;

import tiny.lib.misc.utils.ResourceUtils;

public class ColorPickerSwatchesPreference extends ColorPickerPreference
		implements AdapterView.OnItemClickListener {

	static {
		// Fallback tab labels, registered under the same keys as STR_TAB_SWATCHES and
		// STR_TAB_CUSTOM.
		ResourceUtils.putDefaultStringValue("tab_swatches", "Swatches");
		ResourceUtils.putDefaultStringValue("tab_custom", "Custom");
	}

	public static final String STR_TAB_CUSTOM = "tab_custom";
	public static final String STR_TAB_SWATCHES = "tab_swatches";

	View customPage;
	LayoutInflater inflater;
	SimplePagerAdapter pagerAdapter;
	SwatchesAdapter swatchesAdapter;
	GridView swatchesGrid;
	View swatchesPage;

	int[] swatches;

	public ColorPickerSwatchesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		swatches = Attrs.getAndroid(context, attrs).getIntArray("entries");

		for (int i = 0; i < swatches.length; ++i) {
			// Forces full opacity on every entry; for example, 0x0000FF00 becomes 0xFF00FF00.
			swatches[i] = swatches[i] | 0xFF000000;
		}
	}

	@Override
	public int getDialogLayoutResource() {
		return R.layout.preference_color_picker_swatches_dialog;
	}

	@Override
	protected View onCreateDialogView() {
		View root = super.onCreateDialogView();
		Context context = root.getContext();

		ViewPager vp = (ViewPager) root.findViewById(R.id.pager);
		ViewPagerHeader vph = (ViewPagerHeader) root.findViewById(R.id.header);

		pagerAdapter = new SimplePagerAdapter(vp, vph, true);
		inflater = LayoutInflater.from(context);

		customPage = inflater.inflate(R.layout.preference_color_picker_dialog,
				null);
		swatchesPage = inflater.inflate(
				R.layout.preference_color_picker_swatches, null);
		swatchesGrid = (GridView) swatchesPage.findViewById(R.id.grid);
		swatchesGrid.setNumColumns(DisplayUtils.isLandscape() ? 6 : 4);

		swatchesAdapter = new SwatchesAdapter(context, swatches);
		swatchesGrid.setAdapter(swatchesAdapter);
		swatchesGrid.setOnItemClickListener(this);

		// Swatches are the first page and the custom picker is the second.
		pagerAdapter.addPage(swatchesPage, ResourceUtils
				.getCachedResString(STR_TAB_SWATCHES));
		pagerAdapter.addPage(customPage,
				ResourceUtils.getCachedResString(STR_TAB_CUSTOM));
		vp.setAdapter(pagerAdapter);
		return root;
	}

	@Override
	protected void onBindDialogView(View v) {
		// The parent binds its controls to the custom page rather than to the dialog root.
		super.onBindDialogView(customPage);
		int current = getColor(), i;

		for (i = 0; i < swatches.length; ++i) {
			if (current == swatches[i])
				break;
		}

		// append the current color when it is not among the swatches
		if (i == swatches.length) {
			int[] tmp = new int[swatches.length + 1];
			tmp[swatches.length] = current;
			System.arraycopy(swatches, 0, tmp, 0, swatches.length);
			swatches = tmp;
			swatchesAdapter.setSwatches(swatches);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read from the grid's adapter, so an appended current color can be picked as
		// well.
		setColor((Integer) parent.getItemAtPosition(position));
		dismiss();
	}
}
