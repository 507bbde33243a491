/*
 * Draws a saturation and value square for the current hue and turns touches on it into a
 * saturation and value, each in 0..1, for one listener. setHue and setHSV store the state and
 * redraw. onDraw paints the square and rings the current point. onTouchEvent clamps the touch,
 * stores it, redraws and then notifies.
 */
package com.pelmetix.widgets.preference.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colours of one hue: saturation 0 to 1 from left to right, value 1 to 0 from top to bottom;
 * a touch picks the saturation and value under it.
 */
public class HsvColorValueView extends View {
	public interface OnSaturationOrValueChanged {
		void saturationOrValueChanged(HsvColorValueView sender, float saturation, float value, boolean saturationChanged);
	}

	private final Paint paint = new Paint();
	private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Only value starts at 1, so before any setter the ring sits at the top-left, white corner.
	 */
	private float hue, saturation, value = 1;
	private OnSaturationOrValueChanged listener;

	public HsvColorValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cross.setStyle(Paint.Style.STROKE);
		cross.setStrokeWidth(3);
	}

	public void setOnSaturationOrValueChanged(OnSaturationOrValueChanged listener) {
		this.listener = listener;
	}

	public void setHue(float hue) {
		this.hue = hue;
		invalidate();
	}

	/**
	 * Reads indexes 0 to 2, so the array needs at least three entries.
	 */
	public void setHSV(float[] hsv) {
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		invalidate();
	}

	public float getSaturation() {
		return saturation;
	}

	public float getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Shader saturations = new LinearGradient(0, 0, getWidth(), 0, Color.WHITE,
				Color.HSVToColor(new float[] { hue, 1, 1 }), Shader.TileMode.CLAMP);
		Shader values = new LinearGradient(0, 0, 0, getHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		// MULTIPLY of the two gradients gives each pixel's colour: the top-right is the pure hue
		// times white, and the whole bottom row is black.
		paint.setShader(new ComposeShader(saturations, values, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		// Black over the brighter upper half (value above 0.5) and white below keeps the ring
		// visible.
		cross.setColor(value > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(saturation * getWidth(), (1 - value) * getHeight(), 8, cross);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dividing by at least 1 avoids division by zero in an unmeasured view; a drag past the
		// edge clamps, e.g. x 150 on a 100-wide view gives 1.5, then 1.
		float s = Math.max(0, Math.min(1, event.getX() / Math.max(1, getWidth())));
		// The y axis is flipped: y 25 on a 100-high view gives value 0.75.
		float v = Math.max(0, Math.min(1, 1 - event.getY() / Math.max(1, getHeight())));
		// Compared before saturation is overwritten; a change of value alone leaves this false.
		boolean saturationChanged = s != saturation;
		saturation = s;
		value = v;
		invalidate();
		if (listener != null) listener.saturationOrValueChanged(this, s, v, saturationChanged);
		// Returning true claims the gesture, so move events keep arriving.
		return true;
	}
}
