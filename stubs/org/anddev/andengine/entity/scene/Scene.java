// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene;

import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.background.IBackground;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * An entity tree with a background, touch areas and an optional child scene. A modal-update
 * child stops this scene's own updates; a modal-touch child takes every touch first and keeps
 * this scene's areas from the rest.
 */
public class Scene extends Entity {
    public interface ITouchArea {
        boolean contains(float pX, float pY);

        float[] convertSceneToLocalCoordinates(float pX, float pY);

        boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
    }

    public interface IOnAreaTouchListener {
        boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX,
                float pTouchAreaLocalY);
    }

    public interface IOnSceneTouchListener {
        boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent);
    }

    private final ArrayList<ITouchArea> mTouchAreas = new ArrayList<ITouchArea>();
    private final HashMap<Integer, ITouchArea> mTouchAreaBindings = new HashMap<Integer, ITouchArea>();
    private boolean mOnAreaTouchTraversalBackToFront = true;
    private boolean mTouchAreaBindingEnabled;
    private IOnAreaTouchListener mOnAreaTouchListener;
    private IOnSceneTouchListener mOnSceneTouchListener;
    /**
     * Null here, so no background is updated until one is set; AndEngine starts each new scene
     * with a black colour background.
     */
    private IBackground mBackground;
    private boolean mBackgroundEnabled = true;
    private Scene mParentScene;
    protected Scene mChildScene;
    private boolean mChildSceneModalUpdate, mChildSceneModalTouch;

    public IBackground getBackground() {
        return mBackground;
    }

    public void setBackground(IBackground pBackground) {
        mBackground = pBackground;
    }

    public boolean isBackgroundEnabled() {
        return mBackgroundEnabled;
    }

    public void setBackgroundEnabled(boolean pEnabled) {
        mBackgroundEnabled = pEnabled;
    }

    public void registerTouchArea(ITouchArea pTouchArea) {
        mTouchAreas.add(pTouchArea);
    }

    public boolean unregisterTouchArea(ITouchArea pTouchArea) {
        return mTouchAreas.remove(pTouchArea);
    }

    public ArrayList<ITouchArea> getTouchAreas() {
        return mTouchAreas;
    }

    /** The last registered area is asked first. */
    public void setOnAreaTouchTraversalFrontToBack() {
        mOnAreaTouchTraversalBackToFront = false;
    }

    /** The area that takes a down gets that pointer's moves and up, wherever they are. */
    public void setTouchAreaBindingEnabled(boolean pEnabled) {
        mTouchAreaBindingEnabled = pEnabled;
        if (!pEnabled) mTouchAreaBindings.clear();
    }

    public void setOnAreaTouchListener(IOnAreaTouchListener pListener) {
        mOnAreaTouchListener = pListener;
    }

    public void setOnSceneTouchListener(IOnSceneTouchListener pListener) {
        mOnSceneTouchListener = pListener;
    }

    public Scene getParentScene() {
        return mParentScene;
    }

    public boolean hasChildScene() {
        return mChildScene != null;
    }

    public Scene getChildScene() {
        return mChildScene;
    }

    /**
     * pModalDraw is ignored here because nothing is drawn; in AndEngine, a modal-draw child scene
     * keeps this scene's background and children from being drawn.
     */
    public void setChildScene(Scene pChildScene, boolean pModalDraw, boolean pModalUpdate, boolean pModalTouch) {
        pChildScene.mParentScene = this;
        mChildScene = pChildScene;
        mChildSceneModalUpdate = pModalUpdate;
        mChildSceneModalTouch = pModalTouch;
    }

    public void setChildSceneModal(Scene pChildScene) {
        setChildScene(pChildScene, true, true, true);
    }

    public void clearChildScene() {
        mChildScene = null;
    }

    @Override
    public void reset() {
        super.reset();
        clearChildScene();
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        Scene child = mChildScene;
        if (child == null || !mChildSceneModalUpdate) {
            if (mBackground != null && mBackgroundEnabled) mBackground.onUpdate(pSecondsElapsed);
            super.onManagedUpdate(pSecondsElapsed);
        }
        if (child != null) child.onUpdate(pSecondsElapsed);
    }

    public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
        int action = pSceneTouchEvent.getAction();
        if (mTouchAreaBindingEnabled && action != TouchEvent.ACTION_DOWN) {
            ITouchArea bound = mTouchAreaBindings.get(pSceneTouchEvent.getPointerID());
            if (bound != null) {
                if (action == TouchEvent.ACTION_UP || action == TouchEvent.ACTION_CANCEL) {
                    mTouchAreaBindings.remove(pSceneTouchEvent.getPointerID());
                }
                float[] local = bound.convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
                // Only the bound area is asked here. When the area returns false, AndEngine also
                // passes the event to the scene's area touch listener, but this stub skips that
                // step. So in a listener-driven scene, a bound move or up falls through to the
                // child scene and the area search below.
                if (bound.onAreaTouched(pSceneTouchEvent, local[0], local[1])) return true;
            }
        }
        Scene child = mChildScene;
        if (child != null) {
            if (child.onSceneTouchEvent(pSceneTouchEvent)) return true;
            if (mChildSceneModalTouch) return false;
        }
        int count = mTouchAreas.size();
        for (int n = 0; n < count && n < mTouchAreas.size(); n++) {
            ITouchArea area = mTouchAreas.get(mOnAreaTouchTraversalBackToFront ? n : mTouchAreas.size() - 1 - n);
            if (area.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                float[] local = area.convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
                boolean handled = area.onAreaTouched(pSceneTouchEvent, local[0], local[1]);
                if (!handled && mOnAreaTouchListener != null) {
                    handled = mOnAreaTouchListener.onAreaTouched(pSceneTouchEvent, area, local[0], local[1]);
                }
                if (handled) {
                    if (mTouchAreaBindingEnabled && action == TouchEvent.ACTION_DOWN) {
                        mTouchAreaBindings.put(pSceneTouchEvent.getPointerID(), area);
                    }
                    return true;
                }
            }
        }
        return mOnSceneTouchListener != null && mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
    }
}
