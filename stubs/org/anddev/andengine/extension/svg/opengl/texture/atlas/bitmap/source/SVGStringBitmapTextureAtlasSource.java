// Stand-in for AndEngine's SVG extension (not the real library): records its source, draws a blank image.
package org.anddev.andengine.extension.svg.opengl.texture.atlas.bitmap.source;

import android.content.Context;

/**
 * The SVG string is only stored and never parsed, unlike the SVG extension, so the image comes out
 * blank.
 */
public class SVGStringBitmapTextureAtlasSource extends SVGBaseBitmapTextureAtlasSource {
    private final Context mContext;
    private final String mSVG;

    public SVGStringBitmapTextureAtlasSource(Context pContext, String pSVG, int pTexturePositionX, int pTexturePositionY,
            int pWidth, int pHeight) {
        super(pTexturePositionX, pTexturePositionY, pWidth, pHeight);
        mContext = pContext;
        mSVG = pSVG;
    }

    public String getSVG() {
        return mSVG;
    }

    public SVGStringBitmapTextureAtlasSource deepCopy() {
        return new SVGStringBitmapTextureAtlasSource(mContext, mSVG, mTexturePositionX, mTexturePositionY, mWidth, mHeight);
    }
}
