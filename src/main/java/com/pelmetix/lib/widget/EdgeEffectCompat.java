package com.pelmetix.lib.widget;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The glow at an edge that a list was pulled or flung against.
 */
public class EdgeEffectCompat {
	private final EdgeEffectIcs mEdgeEffect;

	public EdgeEffectCompat(Context context) {
		mEdgeEffect = new EdgeEffectIcs(context);
	}

	public void setSize(int width, int height) {
		mEdgeEffect.setSize(width, height);
	}

	public boolean isFinished() {
		return mEdgeEffect.isFinished();
	}

	public boolean isAbsorbAnim() {
		return mEdgeEffect.isAbsorbAnim();
	}

	public boolean onPull(float deltaDistance) {
		mEdgeEffect.onPull(deltaDistance);
		return true;
	}

	/** True when the glow is gone. */
	public boolean onRelease() {
		mEdgeEffect.onRelease();
		return mEdgeEffect.isFinished();
	}

	public boolean onAbsorb(int velocity) {
		mEdgeEffect.onAbsorb(velocity);
		return true;
	}

	/** True while the glow still animates. */
	public boolean draw(Canvas canvas) {
		return mEdgeEffect.draw(canvas);
	}
}
