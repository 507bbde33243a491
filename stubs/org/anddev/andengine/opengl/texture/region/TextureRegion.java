// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

/** A rectangle of a texture. */
public class TextureRegion {
    /**
     * Only the texture, position and size are kept; AndEngine's region also keeps a buffer of
     * texture coordinates.
     */
    protected final ITexture mTexture;
    protected final int mTexturePositionX, mTexturePositionY, mWidth, mHeight;

    public TextureRegion(ITexture pTexture, int pTexturePositionX, int pTexturePositionY, int pWidth, int pHeight) {
        mTexture = pTexture;
        mTexturePositionX = pTexturePositionX;
        mTexturePositionY = pTexturePositionY;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public ITexture getTexture() {
        return mTexture;
    }

    public int getTexturePositionX() {
        return mTexturePositionX;
    }

    public int getTexturePositionY() {
        return mTexturePositionY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
