/*
 * Scroller that tracks whether its current motion is a fling, set by fling and cleared when
 * computeScrollOffset reports the end or isFlingAnim finds it finished.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.os.Build;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import org.jetbrains.annotations.NotNull;

public class ScrollerCompat extends Scroller {

	private boolean mFlingAnim;

	public ScrollerCompat(@NotNull Context context) {
		super(context);
	}

	public ScrollerCompat(@NotNull Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public float getCurrVelocity() {
		// Scroller.getCurrVelocity exists only from API 14, so older platforms report 0.
		return Build.VERSION.SDK_INT >= 14 ? super.getCurrVelocity() : 0;
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		mFlingAnim = true;
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}

	@Override
	public boolean computeScrollOffset() {
		boolean ret = super.computeScrollOffset();
		// computeScrollOffset returns false once the animation is over, which ends the fling
		// state.
		if (!ret) {
			mFlingAnim = false;
		}
		return ret;
	}

	public boolean isFlingAnim() {
		if (mFlingAnim) {
			if (isFinished()) {
				mFlingAnim = false;
			}
		}
		return mFlingAnim;
	}

}
