/*
 * Shows a ListView inside a PopupWindow as a drop-down under an anchor. The list exists from
 * construction. The popup is built on the first show and takes the width and height stored at that
 * moment. Later shows on an open popup only update its size and position. Adapter and click
 * listener go straight to the list.
 */
package com.pelmetix.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import tiny.lib.log.L;

public class ListPopupWindow {
	/**
	 * Every focus and touch-mode query answers true, whatever the real window state is.
	 */
	private class MyListView extends ListView {
		public MyListView(Context context) {
			super(context);
		}
		
		@Override
		public boolean isInTouchMode() {
			return true;
		}
		
		@Override
		public boolean hasWindowFocus() {
			return true;
		}
		
		@Override
		public boolean isFocused() {
			return true;
		}
		
		@Override
		public boolean hasFocus() {
			return true;
		}
	}
	
	private static class MyPopup extends PopupWindow {
		public MyPopup(Context context) {
			super(context);
		}
	}
	
	private Context context;
	private ListView lv;
	private View anchor;
	private MyPopup popup;
	/**
	 * Both sizes start as WRAP_CONTENT. They go to the popup when it is built and on each show
	 * while it is open.
	 */
	private int wndWidth = ViewGroup.LayoutParams.WRAP_CONTENT, wndHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	public ListPopupWindow(Context context) {
		this.context = context;
	    createList();
	}
	
	public void setAnchorView(View v) {
		anchor = v;
	}
	
	private void updateSize(int width, int height) {
		Drawable bg = popup.getBackground();
		int widthFix = 0;
		int heightFix = 0;
		if (bg != null) {
			Rect r = new Rect();
			if (bg.getPadding(r)) {
				widthFix = r.left + r.right;
				heightFix = r.top + r.bottom;
			}
		}
	    
		if (width != ViewGroup.LayoutParams.WRAP_CONTENT)
			width += widthFix;
		if (height != ViewGroup.LayoutParams.WRAP_CONTENT)
	 		height += heightFix;

	 	L.d("update size %s", width, height);
	 	popup.update(anchor, width, height);
	}
	
	public void show() {
		if (popup == null)
			popup = build();
		
		// While open, only size and position change. When closed and the anchor is null, nothing
		// is shown.
		if (popup.isShowing()) {
			if (anchor != null)
				popup.update(anchor, wndWidth, wndHeight);
			else
				popup.update(wndWidth, wndHeight);
		}
		else {
			// The content is set on every show because dismiss detaches it.
			popup.setContentView(lv);
			if (anchor != null)
				popup.showAsDropDown(anchor);
		}
	}
	
	private void createList() {
		lv = new MyListView(context);
		lv.setFocusable(true);
		lv.setFocusableInTouchMode(true);
	}
	
	private MyPopup build() {
		MyPopup w = new MyPopup(context); 

		w.setWidth(wndWidth);
		w.setHeight(wndHeight);
		w.setFocusable(true);
		w.setOutsideTouchable(true);
		return w;
	}
	
	public void setAdapter(ListAdapter adapter) {
		lv.setAdapter(adapter);
	}
	
	public void setWidth(int width) {
		wndWidth = width;
	}
	
	public void setHeight(int height) {
		wndHeight = height;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		lv.setOnItemClickListener(listener);
	}
	
	public void dismiss() {
		if (isShowing()) {
			popup.dismiss();
			// Detaching the list lets the next show set it as content again.
			popup.setContentView(null);
		}
	}
	
	public boolean isShowing() {
		// Returns false before the first show, when no popup exists yet.
		return popup != null && popup.isShowing();
	}
}
