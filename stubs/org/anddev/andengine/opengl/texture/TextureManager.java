// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.texture;

import java.util.ArrayList;

/** Keeps the textures that were loaded. */
public class TextureManager {
    private final ArrayList<ITexture> mTexturesLoaded = new ArrayList<ITexture>();

    /** True when the texture was not loaded before. */
    public synchronized boolean loadTexture(ITexture pTexture) {
        if (mTexturesLoaded.contains(pTexture)) return false;
        return mTexturesLoaded.add(pTexture);
    }

    public synchronized boolean isTextureLoaded(ITexture pTexture) {
        return mTexturesLoaded.contains(pTexture);
    }
}
