// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.font;

import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.ITexture;

/** A font with an outline of a width and colour. */
public class StrokeFont extends Font {
    private final float mStrokeWidth;
    private final int mStrokeColor;

    public StrokeFont(ITexture pTexture, Typeface pTypeface, float pSize, boolean pAntiAlias, int pColor,
            float pStrokeWidth, int pStrokeColor) {
        super(pTexture, pTypeface, pSize, pAntiAlias, pColor);
        mStrokeWidth = pStrokeWidth;
        mStrokeColor = pStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }
}
