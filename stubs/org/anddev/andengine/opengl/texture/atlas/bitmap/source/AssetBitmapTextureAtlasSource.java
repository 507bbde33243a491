// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;

/** An image in the app's assets, as big as the image; 0x0 when it can't be read. */
public class AssetBitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {
    private final Context mContext;
    private final String mAssetPath;
    private final int mWidth, mHeight;

    public AssetBitmapTextureAtlasSource(Context pContext, String pAssetPath, int pTexturePositionX,
            int pTexturePositionY) {
        super(pTexturePositionX, pTexturePositionY);
        mContext = pContext;
        mAssetPath = pAssetPath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = pContext.getAssets().open(pAssetPath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            options.outWidth = options.outHeight = 0;
        }
        mWidth = Math.max(0, options.outWidth);
        mHeight = Math.max(0, options.outHeight);
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public AssetBitmapTextureAtlasSource deepCopy() {
        return new AssetBitmapTextureAtlasSource(mContext, mAssetPath, mTexturePositionX, mTexturePositionY);
    }

    /**
     * The config is ignored here, unlike AndEngine, which hands it to the decoder as the preferred
     * config; the bitmap comes back in the decoder's default config.
     */
    public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig) {
        try (InputStream in = mContext.getAssets().open(mAssetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return mAssetPath;
    }
}
