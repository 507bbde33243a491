// Stand-in for AndEngine's SVG extension (not the real library): records its source, draws a blank image.
package org.anddev.andengine.extension.svg.opengl.texture.atlas.bitmap.source;

import android.content.Context;

/**
 * The asset is never opened or parsed here, unlike the SVG extension, so the image comes out
 * blank.
 */
public class SVGAssetBitmapTextureAtlasSource extends SVGBaseBitmapTextureAtlasSource {
    private final Context mContext;
    private final String mAssetPath;

    public SVGAssetBitmapTextureAtlasSource(Context pContext, String pAssetPath, int pTexturePositionX,
            int pTexturePositionY, int pWidth, int pHeight) {
        super(pTexturePositionX, pTexturePositionY, pWidth, pHeight);
        mContext = pContext;
        mAssetPath = pAssetPath;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public SVGAssetBitmapTextureAtlasSource deepCopy() {
        return new SVGAssetBitmapTextureAtlasSource(mContext, mAssetPath, mTexturePositionX, mTexturePositionY, mWidth,
                mHeight);
    }
}
