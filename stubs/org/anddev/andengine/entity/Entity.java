// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.anddev.andengine.engine.handler.IUpdateHandler;

/**
 * Position, scale, rotation, colour, visibility, z-index, children and update handlers. Lists are
 * walked by index, since the game changes them from its own threads and from callbacks.
 */
public class Entity implements IEntity {
    private static final Comparator<IEntity> Z_INDEX = new Comparator<IEntity>() {
        @Override
        public int compare(IEntity a, IEntity b) {
            return Integer.compare(a.getZIndex(), b.getZIndex());
        }
    };

    protected final ArrayList<IEntity> mChildren = new ArrayList<IEntity>();
    private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
    protected boolean mVisible = true;
    protected float mX, mY;
    private final float mInitialX, mInitialY;
    protected float mScaleX = 1, mScaleY = 1, mRotation;
    protected float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
    private int mZIndex;
    private IEntity mParent;

    public Entity() {
        this(0, 0);
    }

    public Entity(float pX, float pY) {
        mX = mInitialX = pX;
        mY = mInitialY = pY;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setPosition(float pX, float pY) {
        mX = pX;
        mY = pY;
    }

    public int getZIndex() {
        return mZIndex;
    }

    public void setZIndex(int pZIndex) {
        mZIndex = pZIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean pVisible) {
        mVisible = pVisible;
    }

    public IEntity getParent() {
        return mParent;
    }

    public void setParent(IEntity pParent) {
        mParent = pParent;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setScale(float pScale) {
        mScaleX = mScaleY = pScale;
    }

    public void setScaleX(float pScaleX) {
        mScaleX = pScaleX;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float pRotation) {
        mRotation = pRotation;
    }

    public float getRed() {
        return mRed;
    }

    public float getGreen() {
        return mGreen;
    }

    public float getBlue() {
        return mBlue;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float pAlpha) {
        mAlpha = pAlpha;
    }

    public void setColor(float pRed, float pGreen, float pBlue) {
        mRed = pRed;
        mGreen = pGreen;
        mBlue = pBlue;
    }

    public void setColor(float pRed, float pGreen, float pBlue, float pAlpha) {
        setColor(pRed, pGreen, pBlue);
        mAlpha = pAlpha;
    }

    public void attachChild(IEntity pEntity) {
        mChildren.add(pEntity);
        pEntity.setParent(this);
    }

    /**
     * The parent is cleared even when pEntity was not a child here; AndEngine clears it, and calls
     * onDetached, only when the removal succeeds.
     */
    public boolean detachChild(IEntity pEntity) {
        pEntity.setParent(null);
        return mChildren.remove(pEntity);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public IEntity getChild(int pIndex) {
        return mChildren.get(pIndex);
    }

    /** A stable sort by z-index: children with equal z-index keep their order. */
    public void sortChildren() {
        synchronized (mChildren) {
            Collections.sort(mChildren, Z_INDEX);
        }
    }

    public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        mUpdateHandlers.add(pUpdateHandler);
    }

    public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
        return mUpdateHandlers.remove(pUpdateHandler);
    }

    /**
     * This always updates: the stub has no ignore-update flag, with which AndEngine lets an entity
     * skip its own and its children's updates.
     */
    @Override
    public void onUpdate(float pSecondsElapsed) {
        onManagedUpdate(pSecondsElapsed);
    }

    protected void onManagedUpdate(float pSecondsElapsed) {
        for (int i = mUpdateHandlers.size() - 1; i >= 0; i--) {
            if (i < mUpdateHandlers.size()) mUpdateHandlers.get(i).onUpdate(pSecondsElapsed);
        }
        for (int i = 0; i < mChildren.size(); i++) {
            mChildren.get(i).onUpdate(pSecondsElapsed);
        }
    }

    /** Back to the first position, scale 1, no rotation, white, visible; the children too. */
    @Override
    public void reset() {
        mX = mInitialX;
        mY = mInitialY;
        mScaleX = mScaleY = 1;
        mRotation = 0;
        setColor(1, 1, 1, 1);
        mVisible = true;
        for (int i = 0; i < mChildren.size(); i++) {
            mChildren.get(i).reset();
        }
    }
}
