// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene.menu;

import java.util.ArrayList;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.menu.animator.IMenuAnimator;
import org.anddev.andengine.entity.scene.menu.animator.SlideMenuAnimator;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * A column of menu items: a down or move selects the item under it; an up on an item calls the
 * click listener with that item.
 */
public class MenuScene extends CameraScene implements Scene.IOnAreaTouchListener, Scene.IOnSceneTouchListener {
    public interface IOnMenuItemClickListener {
        boolean onMenuItemClicked(MenuScene pMenuScene, IMenuItem pMenuItem, float pMenuItemLocalX,
                float pMenuItemLocalY);
    }

    private final ArrayList<IMenuItem> mMenuItems = new ArrayList<IMenuItem>();
    private IOnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Slides the items by default in this stub; AndEngine uses its alpha menu animator by default.
     */
    private IMenuAnimator mMenuAnimator = new SlideMenuAnimator();
    private IMenuItem mSelectedMenuItem;

    public MenuScene(Camera pCamera) {
        super(pCamera);
        setOnAreaTouchListener(this);
        setOnSceneTouchListener(this);
    }

    public void addMenuItem(IMenuItem pMenuItem) {
        mMenuItems.add(pMenuItem);
        attachChild(pMenuItem);
        registerTouchArea(pMenuItem);
    }

    public ArrayList<IMenuItem> getMenuItems() {
        return mMenuItems;
    }

    public void setMenuAnimator(IMenuAnimator pMenuAnimator) {
        mMenuAnimator = pMenuAnimator;
    }

    public void setOnMenuItemClickListener(IOnMenuItemClickListener pListener) {
        mOnMenuItemClickListener = pListener;
    }

    public void buildAnimations() {
        mMenuAnimator.prepareAnimations(mMenuItems, mCamera.getWidth(), mCamera.getHeight());
    }

    @Override
    public void setChildScene(Scene pChildScene, boolean pModalDraw, boolean pModalUpdate, boolean pModalTouch) {
        if (!(pChildScene instanceof MenuScene)) throw new IllegalArgumentException("A MenuScene takes only a MenuScene as its child");
        super.setChildScene(pChildScene, pModalDraw, pModalUpdate, pModalTouch);
    }

    @Override
    public void clearChildScene() {
        if (mChildScene != null) mChildScene.reset();
        super.clearChildScene();
    }

    @Override
    public void reset() {
        super.reset();
        mSelectedMenuItem = null;
        buildAnimations();
    }

    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX,
            float pTouchAreaLocalY) {
        IMenuItem item = (IMenuItem) pTouchArea;
        switch (pSceneTouchEvent.getAction()) {
            case TouchEvent.ACTION_DOWN:
            case TouchEvent.ACTION_MOVE:
                if (mSelectedMenuItem != null && mSelectedMenuItem != item) mSelectedMenuItem.onUnselected();
                mSelectedMenuItem = item;
                item.onSelected();
                return true;
            case TouchEvent.ACTION_UP:
                boolean handled = mOnMenuItemClickListener != null
                        && mOnMenuItemClickListener.onMenuItemClicked(this, item, pTouchAreaLocalX, pTouchAreaLocalY);
                item.onUnselected();
                mSelectedMenuItem = null;
                return handled;
            case TouchEvent.ACTION_CANCEL:
                item.onUnselected();
                mSelectedMenuItem = null;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
        if (mSelectedMenuItem != null) mSelectedMenuItem.onUnselected();
        mSelectedMenuItem = null;
        return false;
    }
}
