// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.shape;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;

/** A box that can be touched: it contains a point when the point lies in its box scaled about its centre. */
public abstract class Shape extends Entity implements Scene.ITouchArea {
    protected float mWidth, mHeight;
    private int mSourceBlendFunction, mDestinationBlendFunction;

    public Shape(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY);
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setWidth(float pWidth) {
        mWidth = pWidth;
    }

    public void setHeight(float pHeight) {
        mHeight = pHeight;
    }

    public void setSize(float pWidth, float pHeight) {
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public float getWidthScaled() {
        return mWidth * mScaleX;
    }

    public float getHeightScaled() {
        return mHeight * mScaleY;
    }

    public void setBlendFunction(int pSourceBlendFunction, int pDestinationBlendFunction) {
        mSourceBlendFunction = pSourceBlendFunction;
        mDestinationBlendFunction = pDestinationBlendFunction;
    }

    @Override
    public boolean contains(float pX, float pY) {
        float[] local = convertSceneToLocalCoordinates(pX, pY);
        return local[0] >= 0 && local[0] <= mWidth && local[1] >= 0 && local[1] <= mHeight;
    }

    /**
     * Only position and scale about the centre are undone here, unlike AndEngine, which maps the
     * point through the full scene-to-local transform, including rotation and parent entities.
     */
    @Override
    public float[] convertSceneToLocalCoordinates(float pX, float pY) {
        float centerX = mX + mWidth / 2, centerY = mY + mHeight / 2;
        return new float[] { (pX - centerX) / mScaleX + mWidth / 2, (pY - centerY) / mScaleY + mHeight / 2 };
    }

    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        return false;
    }

    /** Nothing is drawn here. */
    protected void onInitDraw(GL10 pGL) {
    }
}
