// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

/** A region cut into columns and rows of tiles, one of them current. */
public class TiledTextureRegion extends TextureRegion {
    private final int mTileColumns, mTileRows;
    private int mCurrentTileIndex;

    public TiledTextureRegion(ITexture pTexture, int pTexturePositionX, int pTexturePositionY, int pWidth, int pHeight,
            int pTileColumns, int pTileRows) {
        super(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight);
        mTileColumns = pTileColumns;
        mTileRows = pTileRows;
    }

    public int getTileWidth() {
        return mWidth / mTileColumns;
    }

    public int getTileHeight() {
        return mHeight / mTileRows;
    }

    public int getTileCount() {
        return mTileColumns * mTileRows;
    }

    public int getCurrentTileIndex() {
        return mCurrentTileIndex;
    }

    public void setCurrentTileIndex(int pTileIndex) {
        mCurrentTileIndex = pTileIndex;
    }

    public int getCurrentTileColumn() {
        return mCurrentTileIndex % mTileColumns;
    }

    public int getCurrentTileRow() {
        return mCurrentTileIndex / mTileColumns;
    }
}
