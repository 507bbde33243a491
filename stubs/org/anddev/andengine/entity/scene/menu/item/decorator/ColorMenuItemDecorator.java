// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene.menu.item.decorator;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.input.touch.TouchEvent;

/** Wraps a menu item and colours it by whether it is selected. */
public class ColorMenuItemDecorator implements IMenuItem {
    private final IMenuItem mMenuItem;
    private final float mSelectedRed, mSelectedGreen, mSelectedBlue;
    private final float mUnselectedRed, mUnselectedGreen, mUnselectedBlue;

    public ColorMenuItemDecorator(IMenuItem pMenuItem, float pSelectedRed, float pSelectedGreen, float pSelectedBlue,
            float pUnselectedRed, float pUnselectedGreen, float pUnselectedBlue) {
        mMenuItem = pMenuItem;
        mSelectedRed = pSelectedRed;
        mSelectedGreen = pSelectedGreen;
        mSelectedBlue = pSelectedBlue;
        mUnselectedRed = pUnselectedRed;
        mUnselectedGreen = pUnselectedGreen;
        mUnselectedBlue = pUnselectedBlue;
        onUnselected();
    }

    public IMenuItem getMenuItem() {
        return mMenuItem;
    }

    public int getID() {
        return mMenuItem.getID();
    }

    public void onSelected() {
        mMenuItem.setColor(mSelectedRed, mSelectedGreen, mSelectedBlue);
        mMenuItem.onSelected();
    }

    public void onUnselected() {
        mMenuItem.setColor(mUnselectedRed, mUnselectedGreen, mUnselectedBlue);
        mMenuItem.onUnselected();
    }

    public float getWidth() {
        return mMenuItem.getWidth();
    }

    public float getHeight() {
        return mMenuItem.getHeight();
    }

    public void setBlendFunction(int pSourceBlendFunction, int pDestinationBlendFunction) {
        mMenuItem.setBlendFunction(pSourceBlendFunction, pDestinationBlendFunction);
    }

    public boolean contains(float pX, float pY) {
        return mMenuItem.contains(pX, pY);
    }

    public float[] convertSceneToLocalCoordinates(float pX, float pY) {
        return mMenuItem.convertSceneToLocalCoordinates(pX, pY);
    }

    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        return mMenuItem.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
    }

    public float getX() {
        return mMenuItem.getX();
    }

    public float getY() {
        return mMenuItem.getY();
    }

    public void setPosition(float pX, float pY) {
        mMenuItem.setPosition(pX, pY);
    }

    public int getZIndex() {
        return mMenuItem.getZIndex();
    }

    public void setZIndex(int pZIndex) {
        mMenuItem.setZIndex(pZIndex);
    }

    public boolean isVisible() {
        return mMenuItem.isVisible();
    }

    public void setVisible(boolean pVisible) {
        mMenuItem.setVisible(pVisible);
    }

    public IEntity getParent() {
        return mMenuItem.getParent();
    }

    public void setParent(IEntity pParent) {
        mMenuItem.setParent(pParent);
    }

    public void setColor(float pRed, float pGreen, float pBlue) {
        mMenuItem.setColor(pRed, pGreen, pBlue);
    }

    public void attachChild(IEntity pEntity) {
        mMenuItem.attachChild(pEntity);
    }

    public boolean detachChild(IEntity pEntity) {
        return mMenuItem.detachChild(pEntity);
    }

    public int getChildCount() {
        return mMenuItem.getChildCount();
    }

    public IEntity getChild(int pIndex) {
        return mMenuItem.getChild(pIndex);
    }

    public void sortChildren() {
        mMenuItem.sortChildren();
    }

    public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        mMenuItem.registerUpdateHandler(pUpdateHandler);
    }

    public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
        return mMenuItem.unregisterUpdateHandler(pUpdateHandler);
    }

    public void onUpdate(float pSecondsElapsed) {
        mMenuItem.onUpdate(pSecondsElapsed);
    }

    public void reset() {
        mMenuItem.reset();
        onUnselected();
    }
}
