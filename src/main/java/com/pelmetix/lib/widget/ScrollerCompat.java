/*
 * A Scroller that also records whether its motion came from fling. The flag clears once
 * computeScrollOffset returns false, or when isFlingAnim finds the scroller finished.
 * getCurrVelocity returns 0 below API 14, where Scroller lacks that method.
 */
package com.pelmetix.lib.widget;

import android.content.Context;
import android.os.Build;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCompat extends Scroller {
	private boolean mFlingAnim;

	public ScrollerCompat(Context context) {
		super(context);
	}
	
	public ScrollerCompat(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	
	@Override
	public float getCurrVelocity() {
		return Build.VERSION.SDK_INT >= 14 ? super.getCurrVelocity() : 0.0f;
	}
	
	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY) {
		mFlingAnim = true;
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, 
				maxY);
	}
	
	@Override
	public boolean computeScrollOffset() {
		boolean ret = super.computeScrollOffset();
		// computeScrollOffset returns false once the scroller has finished, so the fling is over.
		if (!ret)
			mFlingAnim = false;
		
		return ret;
	}
	
	public boolean isFlingAnim() {
		boolean result = false;
		if (mFlingAnim) {
			// Checking isFinished here also clears the flag after abortAnimation or forceFinished,
			// without a computeScrollOffset call.
			if (isFinished())
				mFlingAnim = false;
			
			result = mFlingAnim;
		}
		return result;
	}
}
