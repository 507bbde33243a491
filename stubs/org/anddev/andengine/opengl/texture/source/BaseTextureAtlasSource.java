// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.source;

public abstract class BaseTextureAtlasSource implements ITextureAtlasSource {
    protected int mTexturePositionX;
    protected int mTexturePositionY;

    public BaseTextureAtlasSource(int pTexturePositionX, int pTexturePositionY) {
        mTexturePositionX = pTexturePositionX;
        mTexturePositionY = pTexturePositionY;
    }

    public int getTexturePositionX() {
        return mTexturePositionX;
    }

    public int getTexturePositionY() {
        return mTexturePositionY;
    }

    public void setTexturePositionX(int pTexturePositionX) {
        mTexturePositionX = pTexturePositionX;
    }

    public void setTexturePositionY(int pTexturePositionY) {
        mTexturePositionY = pTexturePositionY;
    }
}
