/*
 * Measures like any ImageView, then sets the height to the measured width, so the view is square
 * whatever height the layout asks for.
 */
package com.pelmetix.widgets.preference.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square image: as high as it is wide.
 */
public class QuadImageView extends ImageView {
	public QuadImageView(Context context) {
		super(context);
	}

	public QuadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
