/*
 * Draws an optional overlay drawable on top of the normal ImageView content, at its intrinsic size
 * from the canvas origin. The overlay comes from a resource id set through setOverlayResource and
 * can be tinted with setOverlayColorFilter; subclasses can change how it is painted by overriding
 * drawOverlay.
 */
package com.pelmetix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OverlayImageView extends ImageView {
    private Drawable mOverlay;
    private int mOverlayRes;

    public OverlayImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

	public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

	private void init(Context context, AttributeSet attrs, int defStyle) {

    }
	/**
	 * Tints only the currently loaded overlay with SRC_ATOP, keeping its alpha shape; with no
	 * overlay it does nothing, and a later setOverlayResource loads a new untinted drawable.
	 */
	public void setOverlayColorFilter(int color) {
		if (mOverlay != null) {
			mOverlay.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}
    /**
     * Id 0 clears the overlay; the old drawable's callback is detached before it is replaced, and
     * setting the same id again is ignored.
     */
    public void setOverlayResource(int resId) {
        if (resId != mOverlayRes) {
            if (mOverlay != null) {
                mOverlay.setCallback(null);
            }
            this.mOverlayRes = resId;
            if (resId == 0) {
                mOverlay = null;
            } else {
                mOverlay = getResources().getDrawable(resId);
                mOverlay.setBounds(0, 0, mOverlay.getIntrinsicWidth(), mOverlay.getIntrinsicHeight());
            }
            invalidate();
        }
    }

    protected void drawOverlay(Canvas canvas, Drawable overlay) {
        overlay.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The overlay is painted after the image, so it stays on top wherever the two overlap.
        super.onDraw(canvas);
        if (mOverlay != null) {
            drawOverlay(canvas, mOverlay);
        }
    }
}
