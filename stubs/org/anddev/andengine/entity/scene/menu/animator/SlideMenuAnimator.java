// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene.menu.animator;

import java.util.ArrayList;

import org.anddev.andengine.entity.scene.menu.item.IMenuItem;

/**
 * Places the items in a column centred on the camera, each centred across it, 1 px apart: where
 * AndEngine's slide ends. The slide itself is not shown.
 */
public class SlideMenuAnimator implements IMenuAnimator {
    private static final float SPACING = 1;

    @Override
    public void prepareAnimations(ArrayList<IMenuItem> pMenuItems, float pCameraWidth, float pCameraHeight) {
        float height = 0;
        for (IMenuItem item : pMenuItems) height += item.getHeight() + SPACING;
        float y = (pCameraHeight - (height - SPACING)) / 2;
        for (IMenuItem item : pMenuItems) {
            item.setPosition((pCameraWidth - item.getWidth()) / 2, y);
            y += item.getHeight() + SPACING;
        }
    }
}
