/*
 * Draws a row of equal-width page titles with a tab bar under the current scroll position, and
 * maps taps back to a title index. A pager calls setPosition while it scrolls and setDisplayedPage
 * when a page settles. Both store a float position and invalidate, and onDraw derives the tab and
 * text placement from that position and the view size. The listener hears selections from
 * setDisplayedPage and clicks from onTouchEvent.
 */
package com.pelmetix.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The titles of a pager's pages side by side, the shown one in the active colour over a tab that
 * follows the pager as it scrolls. A tap on a title tells the listener.
 */
public class ViewPagerHeader extends View implements IViewPagerHeader {
	private final ArrayList<String> titles = new ArrayList<String>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tabPaint = new Paint();
	private final Paint shadowPaint = new Paint();
	private int activeTextColor = 0xffffffff;
	private int inActiveTextColor = 0xff888888;
	private boolean topShadowVisible = true;
	private int displayedPage;
	private float position;
	private OnHeaderClickListener listener;

	public ViewPagerHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		tabPaint.setColor(0xff33b5e5);
		shadowPaint.setColor(0x40000000);
	}

	public void setActiveTextColor(int color) {
		activeTextColor = color;
		invalidate();
	}

	public void setInActiveTextColor(int color) {
		inActiveTextColor = color;
		invalidate();
	}

	public void setTopShadowVisible(boolean visible) {
		topShadowVisible = visible;
		invalidate();
	}

	public void setTabColor(int color) {
		tabPaint.setColor(color);
		invalidate();
	}

	public int getTitleCount() {
		return titles.size();
	}

	public String getTitle(int index) {
		return titles.get(index);
	}

	public int getDisplayedPage() {
		return displayedPage;
	}

	/** Adds a title after the others; the icon is not shown. */
	@Override
	public void add(int iconResId, String title) {
		titles.add(title);
		invalidate();
	}

	@Override
	public void setPosition(int position, float offset, int offsetPx) {
		// Fractional page: page 1 with offset 0.25 puts the tab's left edge at 1.25 title widths.
		this.position = position + offset;
		invalidate();
	}

	@Override
	public void setDisplayedPage(int position) {
		displayedPage = position;
		this.position = position;
		// onHeaderSelected is called on every call, even when the page is unchanged.
		if (listener != null) listener.onHeaderSelected(position);
		invalidate();
	}

	@Override
	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no titles nothing is drawn, which also keeps the per-title width from dividing by
		// zero.
		if (titles.isEmpty()) return;
		float width = (float) getWidth() / titles.size();
		float height = getHeight();
		// The tab is the bottom eighth of the view and one title wide. For example, 300px with 3
		// titles and position 1.5 spans x 150 to 250.
		canvas.drawRect(position * width, height - height / 8, (position + 1) * width, height, tabPaint);
		if (topShadowVisible) canvas.drawRect(0, 0, getWidth(), height / 16, shadowPaint);
		// Puts the middle of the text's ascent-to-descent box at half the view height; ascent is
		// negative, descent positive.
		float baseline = (height - textPaint.ascent() - textPaint.descent()) / 2;
		for (int i = 0; i < titles.size(); i++) {
			textPaint.setColor(i == displayedPage ? activeTextColor : inActiveTextColor);
			canvas.drawText(titles.get(i), (i + 0.5f) * width, baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (titles.isEmpty()) return false;
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// Maps the lift x to a title: 3 titles on 300px with x 250 gives 250 * 3 / 300 = 2.
			// max(1, width) avoids a zero divisor, and the clamp keeps an x outside the view in
			// range.
			int index = (int) (event.getX() * titles.size() / Math.max(1, getWidth()));
			index = Math.max(0, Math.min(titles.size() - 1, index));
			if (listener != null) listener.onHeaderClicked(index);
		}
		// Returns true for every event while titles exist, so the view keeps receiving the gesture
		// through ACTION_UP.
		return true;
	}
}
