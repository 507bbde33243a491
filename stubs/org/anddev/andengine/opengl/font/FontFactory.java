// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.font;

import android.content.Context;
import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.ITexture;

/** Makes fonts from font assets; a font that can't be read falls back to the default typeface. */
public class FontFactory {
    private static String sAssetBasePath = "";

    public static void setAssetBasePath(String pAssetBasePath) {
        sAssetBasePath = pAssetBasePath;
    }

    public static Font createFromAsset(ITexture pTexture, Context pContext, String pAssetPath, float pSize,
            boolean pAntiAlias, int pColor) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(pContext.getAssets(), sAssetBasePath + pAssetPath);
        } catch (RuntimeException e) {
            typeface = Typeface.DEFAULT;
        }
        Font font = new Font(pTexture, typeface, pSize, pAntiAlias, pColor);
        font.mAssetPath = sAssetBasePath + pAssetPath;
        return font;
    }
}
