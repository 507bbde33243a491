// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.font;

import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.ITexture;

/** A typeface at a size and colour; a line is its size high, and each character 0.6 of it wide. */
public class Font {
    private final ITexture mTexture;
    private final Typeface mTypeface;
    private final float mSize;
    private final int mColor;
    String mAssetPath;

    public Font(ITexture pTexture, Typeface pTypeface, float pSize, boolean pAntiAlias, int pColor) {
        mTexture = pTexture;
        mTypeface = pTypeface;
        mSize = pSize;
        mColor = pColor;
    }

    public ITexture getTexture() {
        return mTexture;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /** The font asset it was made from, or null. */
    public String getAssetPath() {
        return mAssetPath;
    }

    public float getSize() {
        return mSize;
    }

    public int getColor() {
        return mColor;
    }

    public int getLineHeight() {
        return Math.round(mSize);
    }

    public int getStringWidth(String pText) {
        return Math.round(pText.length() * mSize * 0.6f);
    }
}
