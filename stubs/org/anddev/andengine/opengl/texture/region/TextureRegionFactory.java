// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

public class TextureRegionFactory {
    public static TextureRegion extractFromTexture(ITexture pTexture, int pTexturePositionX, int pTexturePositionY,
            int pWidth, int pHeight, boolean pTextureRegionBufferManaged) {
        return new TextureRegion(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight);
    }
}
