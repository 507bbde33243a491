/*
 * Records whether the edge glow is running an absorb animation. onAbsorb sets the flag, and
 * finish, onPull and onRelease clear it.
 */
package com.pelmetix.lib.widget;

import android.content.Context;
import android.widget.EdgeEffect;

class EdgeEffectIcs extends EdgeEffect {
	private boolean absorbAnim;
	
	public EdgeEffectIcs(Context context) {
		super(context);
	}
	
	@Override
	public void onAbsorb(int velocity) {
		absorbAnim = true;
		super.onAbsorb(velocity);
	}

	@Override
	public void finish() {
		absorbAnim = false;
		super.finish();
	}

	@Override
	public void onPull(float deltaDistance) {
		absorbAnim = false;
		super.onPull(deltaDistance);
	}

	@Override
	public void onRelease() {
		absorbAnim = false;
		super.onRelease();
	}
	
	public boolean isAbsorbAnim() {
		boolean r = false;
		if (absorbAnim) {
			// Once the effect reports it has finished, the flag is cleared here, so a completed
			// absorb reads false without a finish() call.
			if (isFinished())
				absorbAnim = false;
			
			r = absorbAnim;
		}
		return r;
	}
}
