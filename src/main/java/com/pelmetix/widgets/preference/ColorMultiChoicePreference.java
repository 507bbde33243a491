/*
 * Dialog preference for picking any subset of a fixed color list taken from the entries attribute.
 * The current choice lives in the selected set. It is filled from the persisted string on the
 * initial value and on cancel, and changed in place by grid taps and the select-all button while
 * the dialog is open. On OK it is turned into an int array, encoded with ArrayUtils and persisted.
 * OK is disabled whenever the selection becomes empty, and the preference row shows the selected
 * colors in a MultiColorView.
 */
package com.pelmetix.widgets.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelmetix.lib.preference.PrefManagerHelper;
import com.pelmetix.lib.utils.Attrs;
import com.pelmetix.lib.utils.DisplayUtils;
import com.pelmetix.lib.utils.StyledUtils;
import com.pelmetix.lib.utils.UiUtils;
import com.pelmetix.widgets.R;
import com.pelmetix.widgets.preference.widgets.MultiColorView;

import java.util.HashSet;

import tiny.lib.misc.app.ExViewHolder;
import tiny.lib.misc.utils.ArrayUtils;
import tiny.lib.misc.utils.StrUtils;

public class ColorMultiChoicePreference extends DialogPreference implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	MyAdapter adapter;
	int[] all;
	Context context;
	GridView grid;
	MultiColorView widget;
	ImageView selectAllButton;
	private Button okButton;
	int selectorResId;

	/**
	 * Holds color values rather than grid positions, so equal entries in all count as a single
	 * selection.
	 */
	HashSet<Integer> selected = new HashSet<Integer>();

	public ColorMultiChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_color_multi_choice_dialog);
		setWidgetLayoutResource(R.layout.preference_color_multi_choice_widget);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		all = Attrs.getAndroid(context, attrs).getIntArray("entries");
	}

	private int fixAlpha(int color) {
		// Forces full opacity so every cell is drawn solid; for example, 0x00FF0000 becomes
		// 0xFFFF0000.
		return (color | 0xFF000000);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		context = view.getContext();
		selectorResId = StyledUtils.getBackgroundSelectorResId(context);
		adapter = new MyAdapter();
		grid = (GridView) view.findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		// Six columns in landscape, four otherwise.
		grid.setNumColumns(DisplayUtils.isLandscape() ? 6 : 4);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		widget = (MultiColorView) view.findViewById(R.id.color_value_multi);
		widget.setColors(selected);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Runs after super.showDialog, which has already bound the dialog view, so grid is set
		// when its root view is searched for the select-all slot.
		PrefManagerHelper.get(getPreferenceManager()).onDialogVisibilityChanged(
				this, true);

		selectAllButton = UiUtils.injectDialogButton(grid.getRootView(),
				R.id.action_button_iv, R.drawable.ic_menu_selectall_holo_dark);
		if (selectAllButton != null)
			selectAllButton.setOnClickListener(this);
		// Cleared because each showDialog creates a new dialog; setOkEnabled then fetches the new
		// positive button lazily.
		okButton = null;
	}

	private void setOkEnabled(boolean enabled) {
		if (okButton == null) {
			AlertDialog d = (AlertDialog) getDialog();
			if (d != null)
				okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
		}
		if (okButton != null)
			okButton.setEnabled(enabled);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			int count = selected.size();
			// The stored order follows HashSet iteration, not the order of the entries.
			Object[] tmp1 = selected.toArray();
			int[] tmp2 = new int[count];

			for (int i = 0; i < count; ++i)
				tmp2[i] = (Integer) tmp1[i];
			String newVal = ArrayUtils.intArrayToString(tmp2);

			if (callChangeListener(newVal)) {
				if (shouldPersist()) {
					persistString(newVal);
				}
				// notifyChanged rebinds the row so that the MultiColorView shows the new set.
				notifyChanged();
			}
		} else {
			// Cancel throws away in-dialog changes by rebuilding the set from the persisted value,
			// with an empty string standing for nothing persisted.
			selectedFromValue(getPersistedString(""));
		}

		PrefManagerHelper.get(getPreferenceManager()).onDialogVisibilityChanged(
				this, false);
	}

	private void selectedFromValue(String value) {
		selected.clear();
		// A null or empty value is passed on as null, together with the full entry list.
		int[] tmp = ArrayUtils.stringToIntArray(StrUtils.isNullOrEmpty(value) ? null : value, all);
		for (int i = 0; i < tmp.length; ++i) {
			selected.add(tmp[i]);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			String v = getPersistedString((String) defaultValue);
			selectedFromValue(v);
		} else {
			selectedFromValue((String) defaultValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is always an empty string, whatever the XML declares.
		return "";
	}

	@Override
	public void onClick(View v) {
		if (selectAllButton == v) {
			// Acts as a toggle. When the set already holds as many colors as there are entries, it
			// clears everything and disables OK; otherwise it selects every entry.
			if (selected.size() == all.length) {
				selected.clear();
				setOkEnabled(false);
			} else {
				selected.clear();
				for (int i = 0; i < all.length; ++i) {
					selected.add(all[i]);
				}
				setOkEnabled(true);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Holder h = (Holder) Holder.obtain(view);

		Integer color = adapter.getItem(position);

		if (selected.contains(color))
			selected.remove(color);
		else
			selected.add(color);

		// Only the tapped cell's check mark is updated; the rest of the grid is not redrawn.
		h.setChecked(selected.contains(color));
		setOkEnabled(selected.size() > 0);
	}

	private static class Holder extends ExViewHolder {

		ImageView check;
		ImageView color;

		public Holder(View root) {
			super(root);
			check = (ImageView) findViewById(R.id.check);
			color = (ImageView) findViewById(R.id.color);
		}

		public void setChecked(boolean checked) {
			check.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return all.length;
		}

		@Override
		public Integer getItem(int position) {
			return all[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			Holder h = Holder.get(Holder.class, row, context, parent,
					R.layout.preference_color_multi_choice_grid_item);

			int color = getItem(position);
			// Each cell shows the theme selector as its image over a solid background of the
			// color, so press feedback is drawn on top of the color.
			h.setChecked(selected.contains(color));
			h.color.setImageResource(selectorResId);
			h.color.setBackgroundColor(fixAlpha(color));

			return h.root;
		}

	}
}
