// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.vertex.RectangleVertexBuffer;

/** A box showing a texture region; without a size it takes the region's. */
public class Sprite extends Shape {
    private final TextureRegion mTextureRegion;

    public Sprite(float pX, float pY, TextureRegion pTextureRegion) {
        this(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight(), pTextureRegion);
    }

    public Sprite(float pX, float pY, TextureRegion pTextureRegion, RectangleVertexBuffer pRectangleVertexBuffer) {
        this(pX, pY, pTextureRegion);
    }

    public Sprite(float pX, float pY, float pWidth, float pHeight, TextureRegion pTextureRegion) {
        super(pX, pY, pWidth, pHeight);
        mTextureRegion = pTextureRegion;
    }

    public Sprite(float pX, float pY, float pWidth, float pHeight, TextureRegion pTextureRegion,
            RectangleVertexBuffer pRectangleVertexBuffer) {
        this(pX, pY, pWidth, pHeight, pTextureRegion);
    }

    public TextureRegion getTextureRegion() {
        return mTextureRegion;
    }
}
