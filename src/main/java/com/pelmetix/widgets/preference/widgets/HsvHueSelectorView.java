/*
 * Paints a hue strip along the view's longer side and turns touches on it into a hue in degrees
 * for one listener. fraction and drawThumb pick the axis by the same test (width at least height
 * means horizontal), so the touched point and the drawn thumb line up. onTouchEvent turns the
 * fraction into a hue through setHue, which redraws, and then notifies.
 */
package com.pelmetix.widgets.preference.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of all hues, 0 to 360 along its longer side; a touch picks the hue under it.
 */
public class HsvHueSelectorView extends View {
	public interface OnHueChangedListener {
		void hueChanged(HsvHueSelectorView sender, float hue);
	}

	private final Paint paint = new Paint();
	private final Paint thumb = new Paint();
	/**
	 * In degrees; onDraw divides by 360 to place the thumb.
	 */
	private float hue;
	private OnHueChangedListener listener;

	public HsvHueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumb.setColor(Color.WHITE);
		thumb.setStyle(Paint.Style.STROKE);
		thumb.setStrokeWidth(3);
	}

	public void setOnHueChangedListener(OnHueChangedListener listener) {
		this.listener = listener;
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float hue) {
		this.hue = hue;
		invalidate();
	}

	/** How far along the view's longer side the touch is, 0 to 1. */
	static float fraction(View view, MotionEvent event) {
		// A square view counts as horizontal; Math.max(1, ...) avoids division by zero before the
		// view is measured.
		float f = view.getWidth() >= view.getHeight() ? event.getX() / Math.max(1, view.getWidth())
				: event.getY() / Math.max(1, view.getHeight());
		return Math.max(0, Math.min(1, f));
	}

	/** Draws the thumb across the view at the fraction of its longer side. */
	static void drawThumb(View view, Canvas canvas, float f, Paint thumb) {
		if (view.getWidth() >= view.getHeight()) {
			// A 4-pixel band centred on the point, e.g. 0.5 on a 200-wide view spans x 98 to 102.
			canvas.drawRect(f * view.getWidth() - 2, 0, f * view.getWidth() + 2, view.getHeight(), thumb);
		} else {
			canvas.drawRect(0, f * view.getHeight() - 2, view.getWidth(), f * view.getHeight() + 2, thumb);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] hues = new int[7];
		// Stops at 0, 60, ..., 360 degrees; a null positions array spreads them evenly along the
		// strip.
		for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { i * 60, 1, 1 });
		boolean horizontal = getWidth() >= getHeight();
		paint.setShader(new LinearGradient(0, 0, horizontal ? getWidth() : 0, horizontal ? 0 : getHeight(), hues, null,
				Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		drawThumb(this, canvas, hue / 360f, thumb);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// E.g. a touch at x 50 on a 200-wide strip gives 0.25 * 360 = 90.
		setHue(fraction(this, event) * 360f);
		if (listener != null) listener.hueChanged(this, hue);
		return true;
	}
}
