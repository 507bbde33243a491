// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.source;

/** Something placed in a texture atlas at a position, with a size. */
public interface ITextureAtlasSource {
    int getTexturePositionX();

    int getTexturePositionY();

    void setTexturePositionX(int pTexturePositionX);

    void setTexturePositionY(int pTexturePositionY);

    int getWidth();

    int getHeight();

    ITextureAtlasSource deepCopy();
}
