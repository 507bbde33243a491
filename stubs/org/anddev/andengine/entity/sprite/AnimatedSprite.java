// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/** A sprite that steps through the tiles of its region, each shown for its own time. */
public class AnimatedSprite extends Sprite {
    private long[] mFrameDurations;
    private int mFirstTileIndex, mFrameCount;
    private boolean mLoop, mAnimationRunning, mFlippedHorizontal;
    private long mAnimationProgress;

    public AnimatedSprite(float pX, float pY, TiledTextureRegion pTiledTextureRegion) {
        super(pX, pY, pTiledTextureRegion.getTileWidth(), pTiledTextureRegion.getTileHeight(), pTiledTextureRegion);
    }

    @Override
    public TiledTextureRegion getTextureRegion() {
        return (TiledTextureRegion) super.getTextureRegion();
    }

    /**
     * There is no check here that the durations match the frame count, unlike AndEngine, which
     * throws IllegalArgumentException when the lengths differ; here a shorter array fails only
     * later, in onManagedUpdate.
     */
    public AnimatedSprite animate(long[] pFrameDurations, int pFirstTileIndex, int pLastTileIndex, boolean pLoop) {
        mFrameDurations = pFrameDurations.clone();
        mFirstTileIndex = pFirstTileIndex;
        mFrameCount = pLastTileIndex - pFirstTileIndex + 1;
        mLoop = pLoop;
        mAnimationProgress = 0;
        mAnimationRunning = true;
        getTextureRegion().setCurrentTileIndex(pFirstTileIndex);
        return this;
    }

    public boolean isAnimationRunning() {
        return mAnimationRunning;
    }

    public boolean isFlippedHorizontal() {
        return mFlippedHorizontal;
    }

    public void setFlippedHorizontal(boolean pFlippedHorizontal) {
        mFlippedHorizontal = pFlippedHorizontal;
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        if (!mAnimationRunning) return;
        long total = 0;
        for (int i = 0; i < mFrameCount; i++) total += mFrameDurations[i];
        mAnimationProgress += (long) (pSecondsElapsed * 1000);
        if (mAnimationProgress >= total && !mLoop) {
            mAnimationRunning = false;
            getTextureRegion().setCurrentTileIndex(mFirstTileIndex + mFrameCount - 1);
            return;
        }
        long t = total > 0 ? mAnimationProgress % total : 0;
        int frame = 0;
        while (frame < mFrameCount - 1 && t >= mFrameDurations[frame]) t -= mFrameDurations[frame++];
        getTextureRegion().setCurrentTileIndex(mFirstTileIndex + frame);
    }
}
