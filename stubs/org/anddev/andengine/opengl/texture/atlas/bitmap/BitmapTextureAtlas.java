// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import java.util.ArrayList;

import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

/** A texture of a size, holding the sources placed in it. */
public class BitmapTextureAtlas implements ITexture {
    private final int mWidth, mHeight;
    private final TextureOptions mTextureOptions;
    private final ArrayList<IBitmapTextureAtlasSource> mSources = new ArrayList<IBitmapTextureAtlasSource>();

    public BitmapTextureAtlas(int pWidth, int pHeight, TextureOptions pTextureOptions) {
        mWidth = pWidth;
        mHeight = pHeight;
        mTextureOptions = pTextureOptions;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public TextureOptions getTextureOptions() {
        return mTextureOptions;
    }

    /**
     * No bounds check is made here, unlike AndEngine, which throws IllegalArgumentException when a
     * source is placed outside the atlas; here any position is kept, and an overlapping source
     * added later wins in getTextureAtlasSourceAt.
     */
    public void addTextureAtlasSource(IBitmapTextureAtlasSource pSource, int pTexturePositionX, int pTexturePositionY) {
        pSource.setTexturePositionX(pTexturePositionX);
        pSource.setTexturePositionY(pTexturePositionY);
        mSources.add(pSource);
    }

    public ArrayList<IBitmapTextureAtlasSource> getTextureAtlasSources() {
        return mSources;
    }

    /** The source that covers the point, or null. */
    public IBitmapTextureAtlasSource getTextureAtlasSourceAt(int pX, int pY) {
        for (int i = mSources.size() - 1; i >= 0; i--) {
            IBitmapTextureAtlasSource s = mSources.get(i);
            if (pX >= s.getTexturePositionX() && pX < s.getTexturePositionX() + s.getWidth()
                    && pY >= s.getTexturePositionY() && pY < s.getTexturePositionY() + s.getHeight()) return s;
        }
        return null;
    }
}
