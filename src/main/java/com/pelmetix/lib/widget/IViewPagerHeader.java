package com.pelmetix.lib.widget;

/**
 * A strip of page titles over a pager.
 */
public interface IViewPagerHeader {
	interface OnHeaderClickListener {
		void onHeaderClicked(int position);

		void onHeaderSelected(int position);
	}

	void add(int iconResId, String title);

	void setPosition(int position, float offset, int offsetPx);

	void setDisplayedPage(int position);

	void setOnHeaderClickListener(OnHeaderClickListener listener);
}
