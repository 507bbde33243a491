/*
 * Image view that paints a highlight colour over its normal drawing while it is pressed or
 * selected.
 */
package com.pelmetix.lib.preference.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that is tinted on top while pressed or selected.
 */
public class SelectableImageView extends ImageView {
	private static final int HIGHLIGHT = 0x6633B5E5;

	public SelectableImageView(Context context) {
		super(context);
	}

	public SelectableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressed and selected changes arrive as drawable state changes, so redrawing here makes
		// onDraw add or drop the tint.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isPressed() || isSelected()) canvas.drawColor(HIGHLIGHT);
	}
}
