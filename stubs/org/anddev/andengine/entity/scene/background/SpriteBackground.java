// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene.background;

import org.anddev.andengine.entity.sprite.Sprite;

/** A sprite shown behind a scene's children. */
public class SpriteBackground implements IBackground {
    private final Sprite mSprite;

    public SpriteBackground(Sprite pSprite) {
        mSprite = pSprite;
    }

    public Sprite getSprite() {
        return mSprite;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        mSprite.onUpdate(pSecondsElapsed);
    }

    @Override
    public void reset() {
    }
}
