/*
 * Alpha slider: draws the current colour as a gradient from alpha 0 to 255 along its longer side,
 * with a thumb at the stored alpha. It turns each touch into a new alpha for the listener. Thumb
 * drawing and the touch fraction come from static helpers of HsvHueSelectorView.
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
 * A strip from the colour fully transparent to fully opaque, alpha 0 to 255 along its longer side;
 * a touch picks the alpha under it.
 */
public class HsvAlphaSelectorView extends View {
	public interface OnAlphaChangedListener {
		void alphaChanged(HsvAlphaSelectorView sender, int alpha);
	}

	private final Paint paint = new Paint();
	private final Paint thumb = new Paint();
	private int color = Color.BLACK;
	private int alpha = 255;
	private OnAlphaChangedListener listener;

	public HsvAlphaSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumb.setColor(Color.WHITE);
		thumb.setStyle(Paint.Style.STROKE);
		thumb.setStrokeWidth(3);
	}

	public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
		this.listener = listener;
	}

	/** The colour whose alpha is picked. */
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getAlphaValue() {
		return alpha;
	}

	public void setAlphaValue(int alpha) {
		this.alpha = alpha;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean horizontal = getWidth() >= getHeight();
		// The gradient ends are the colour with its alpha byte cleared and set to 0xFF, so the
		// colour's own alpha never shows; a square view counts as horizontal.
		paint.setShader(new LinearGradient(0, 0, horizontal ? getWidth() : 0, horizontal ? 0 : getHeight(),
				color & 0x00FFFFFF, color | 0xFF000000, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		// Alpha 255 maps to fraction 1 and 0 to fraction 0 along the strip.
		HsvHueSelectorView.drawThumb(this, canvas, alpha / 255f, thumb);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event, moves included, sets alpha: a fraction of 0.5 gives round(127.5) =
		// 128. The listener is told on each event, even if the value is unchanged.
		setAlphaValue(Math.round(HsvHueSelectorView.fraction(this, event) * 255));
		if (listener != null) listener.alphaChanged(this, alpha);
		return true;
	}
}
