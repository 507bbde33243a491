// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/** Places sources in atlases and returns the regions they cover. A missing asset gives a 0x0 region. */
public class BitmapTextureAtlasTextureRegionFactory {
    private static String sAssetBasePath = "";

    /**
     * Any path is kept as given in this stub, unlike AndEngine, which throws
     * IllegalArgumentException unless the path is empty or ends with a slash.
     */
    public static void setAssetBasePath(String pAssetBasePath) {
        sAssetBasePath = pAssetBasePath;
    }

    public static TextureRegion createFromAsset(BitmapTextureAtlas pAtlas, Context pContext, String pAssetPath,
            int pTexturePositionX, int pTexturePositionY) {
        return createFromSource(pAtlas, new AssetBitmapTextureAtlasSource(pContext, sAssetBasePath + pAssetPath,
                pTexturePositionX, pTexturePositionY), pTexturePositionX, pTexturePositionY);
    }

    public static TextureRegion createFromSource(BitmapTextureAtlas pAtlas, IBitmapTextureAtlasSource pSource,
            int pTexturePositionX, int pTexturePositionY) {
        pAtlas.addTextureAtlasSource(pSource, pTexturePositionX, pTexturePositionY);
        return new TextureRegion(pAtlas, pTexturePositionX, pTexturePositionY, pSource.getWidth(), pSource.getHeight());
    }

    public static TiledTextureRegion createTiledFromAsset(BitmapTextureAtlas pAtlas, Context pContext,
            String pAssetPath, int pTexturePositionX, int pTexturePositionY, int pTileColumns, int pTileRows) {
        IBitmapTextureAtlasSource source = new AssetBitmapTextureAtlasSource(pContext, sAssetBasePath + pAssetPath,
                pTexturePositionX, pTexturePositionY);
        pAtlas.addTextureAtlasSource(source, pTexturePositionX, pTexturePositionY);
        return new TiledTextureRegion(pAtlas, pTexturePositionX, pTexturePositionY, source.getWidth(),
                source.getHeight(), pTileColumns, pTileRows);
    }
}
