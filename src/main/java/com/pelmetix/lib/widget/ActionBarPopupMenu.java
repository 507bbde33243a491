/*
 * Shows a Menu as a drop-down list under an anchor view. show() with no arguments dismisses an
 * open popup, or else asks the anchor for its context menu. show(Menu) builds or refreshes the
 * adapter from the menu, creates the window on first use, and shows it. A row click goes to
 * onPopupMenuItemClick, where the listener decides whether the popup closes.
 */
package com.pelmetix.lib.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmetix.lib.utils.DisplayUtils;
import com.pelmetix.lib.utils.StyledUtils;

import java.util.ArrayList;

import tiny.lib.misc.app.ExViewHolder;
import tiny.lib.misc.ui.LPH;

public class ActionBarPopupMenu {
	private ListPopupWindow menuWindow;
	private View anchor;
	private MenuAdapter adapter;
	private OnMenuItemClickListener menuItemListener;
	/**
	 * This is applied to the window on every show(Menu), so a setMenuWidth call between shows
	 * takes effect the next time.
	 */
	private int menuWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	public static interface OnMenuItemClickListener {
		/** 
		 * Return true to close popup menu
		 * @return true - hide popup menu, otherwise - keep it open */
		public boolean onMenuItemClick(int id, MenuItem item);
	}
	
	public ActionBarPopupMenu(Activity activity, View anchor) {
		this.anchor = anchor;
		// Registering lets anchor.showContextMenu(), called from show(), reach the host's context
		// menu callbacks.
		activity.registerForContextMenu(anchor);
	}
	
	public ActionBarPopupMenu(Fragment frag, View anchor) {
		this.anchor = anchor;
		frag.registerForContextMenu(anchor);
	}
	
	public ActionBarPopupMenu(android.support.v4.app.Fragment frag, View anchor) {
		this.anchor = anchor;
		frag.registerForContextMenu(anchor);
	}
	
	public void setMenuItemListener(OnMenuItemClickListener listener) {
		menuItemListener = listener;
	}
	
	/** @param width - ViewGroup.LayoutParams.WRAP_CONTENT or ViewGroup.LayoutParams.MATCH_PARENT */
	public void setMenuWidth(int width) {
		menuWidth = width;
	}
	
	public void show(Menu m) {
		// The first call creates the adapter with the anchor's context. Later calls rebuild its
		// rows from the new menu and notify the list.
		if (adapter == null) 
			adapter = new MenuAdapter(anchor.getContext(), m);
		else
			adapter.invalidate(m);
		
		if (menuWindow == null) {
			menuWindow = new ListPopupWindow(anchor.getContext());
			menuWindow.setAnchorView(anchor);
			menuWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			menuWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter field is read when the click happens, so this always maps the
					// position against the current rows.
					onPopupMenuItemClick(adapter.getItem(position));
				}
			});
			menuWindow.setAdapter(adapter);
		}
		
		// The width is set before each show because show() reuses the stored size both when it
		// first displays the window and when it updates an open one.
		menuWindow.setWidth(menuWidth);
		menuWindow.show();
	}
	
	public void show() {
		// This acts as a toggle: an open popup closes, otherwise the anchor's context menu is
		// requested.
		if (menuWindow != null && menuWindow.isShowing())
			menuWindow.dismiss();
		else
			anchor.showContextMenu();
	}
	
	/**
	 * Returns true only when an open popup was dismissed, so the caller knows the back press was
	 * used.
	 */
	public boolean onActivityBackPressed() {
		boolean dismissed = false;
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
			dismissed = true;
		}
		return dismissed;
	}
	
	private void onPopupMenuItemClick(MenuAdapter.Item item) {
		// With no listener every click closes the popup. Otherwise the listener's return value
		// decides.
		boolean dismiss = menuItemListener == null;
		if (!dismiss)
			dismiss = menuItemListener.onMenuItemClick(item.id, item.menuItem); 
		
		if (dismiss)
			menuWindow.dismiss();
		else
			adapter.notifyDataSetChanged();
	}
	
	public static class MenuAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Item> items;
		/**
		 * The widest intrinsic icon width among visible items, or 0 when none of them has an icon.
		 */
		private int iconWidth;
		/**
		 * 0 means the text appearance is not yet resolved. It is looked up once, in createView.
		 */
		private int textAppResId = 0;

		public MenuAdapter(Context c, Menu m) {
			this.context = c;
			items = new ArrayList<Item>();
			// There is nothing to notify yet, because no list is observing a new adapter.
			invalidate(m, false);
		}
		
		private void invalidate(Menu m, boolean notify) {
			final int size = m.size();

			items.clear();
			// Reset so the width is found again from the new menu, even when every icon has gone.
			iconWidth = 0;

			for (int i = 0; i < size; i++) {
				MenuItem mi = m.getItem(i);
				// Hidden items are skipped, so a position counts only visible items. For example,
				// with A hidden and then B, position 0 is B.
				if (mi.isVisible()) {
					items.add(new Item(mi));
					Drawable d = mi.getIcon();
					if (d != null)
						iconWidth = Math.max(iconWidth, d.getIntrinsicWidth());
				}
			}

			if (notify)
				notifyDataSetChanged();
		}

		public void invalidate(Menu m) {
			invalidate(m, true);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Item getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the MenuItem's id, not its position.
			return getItem(position).id;
		}

		private View createView(ViewGroup parent) {
			Context context = parent.getContext();
			float density = DisplayUtils.getDisplayMetrics().density;
			// The sizes go from dp to px by multiplying by density and truncating. At density 1.5
			// this gives 6, 12 and 67 px, because 67.5 is truncated.
			final int padding4dp = (int) (density * 4);
			final int padding8dp = (int) (density * 8);
			final int minH45dp = (int) (density * 45);

			LinearLayout row = new LinearLayout(context);
			row.setMinimumHeight(minH45dp);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(padding4dp, 0, padding8dp, 0);

			// One builder serves the icon and the checkbox, and each gets its own params from
			// get().
			LPH.LPHLinear lph = LPH.linear(LPH.WC, LPH.WC).setGravity(Gravity.CENTER_VERTICAL);

			ImageView iv = new ImageView(context);
			iv.setId(android.R.id.icon);
			iv.setVisibility(View.GONE);
			row.addView(iv, lph.get());

			TextView tv = new TextView(context);
			tv.setId(android.R.id.text1);
			if (textAppResId == 0)
				textAppResId = StyledUtils.getReferenceResId(context, android.R.attr.textAppearanceMedium);
			tv.setTextAppearance(context, textAppResId);
			tv.setMaxLines(1);
			tv.setPadding(padding4dp, 0, 0, 0);
			// MATCH_PARENT with weight 1 lets the title fill the space between the icon and the
			// checkbox.
			row.addView(tv, LPH.linear(LPH.MP, LPH.WC).setGravity(Gravity.CENTER_VERTICAL).setWeight(1.0f).get());

			CheckBox cb = new CheckBox(context);
			cb.setId(android.R.id.checkbox);
			// Without focus or clicks the checkbox leaves the touch to the row, so the list's item
			// click listener still fires.
			cb.setFocusable(false);
			cb.setClickable(false);
			cb.setVisibility(View.GONE);
			row.addView(cb, lph.get());

			// A row returned to a list needs AbsListView params.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(lp);

			return row;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// A recycled row already carries its Holder in its tag.
			if (row == null) {
				row = createView(parent);
				row.setTag(new Holder(row));
			}

			Holder vh = (Holder) Holder.obtain(row);
			Item i = getItem(position);
			vh.setText(vh.text, i.title);
			// When any item has an icon, every row shows the icon view, even with a null drawable,
			// so the titles stay aligned.
			if (iconWidth > 0) {
				vh.icon.setImageDrawable(i.icon);
				vh.icon.setMinimumWidth(iconWidth);
				vh.icon.setVisibility(View.VISIBLE);
			}
			else
				vh.icon.setVisibility(View.GONE);

			// The checked state is read live from the MenuItem, while title and icon are copied in
			// Item when the rows are rebuilt.
			if (i.checkable) {
				vh.cb.setChecked(i.menuItem.isChecked());
				vh.cb.setVisibility(View.VISIBLE);
			}
			else
				vh.cb.setVisibility(View.GONE);

			return vh.root;
		}
		
		private static class Holder extends ExViewHolder {
			public TextView text;
			public ImageView icon;
			public CheckBox cb;
			
			public Holder(View v) {
				super(v);
				text = (TextView) findViewByIdEx(android.R.id.text1);
				icon = (ImageView) findViewByIdEx(android.R.id.icon);
				cb = (CheckBox) findViewByIdEx(android.R.id.checkbox);
			}
		}		
		
		private static class Item {
			MenuItem menuItem;
			int id;
			CharSequence title;
			final boolean checkable;
			Drawable icon;

			/**
			 * A snapshot taken at invalidate. A later title or icon change shows only after the
			 * next show(Menu).
			 */
			Item(MenuItem mi) {
				menuItem = mi;
				id = mi.getItemId();
				title = mi.getTitle();
				icon = mi.getIcon();
				checkable = mi.isCheckable();
			}
		}
	}
}
