// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.scene.menu.item;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;

public interface IMenuItem extends IEntity, Scene.ITouchArea {
    int getID();

    float getWidth();

    float getHeight();

    void onSelected();

    void onUnselected();

    void setBlendFunction(int pSourceBlendFunction, int pDestinationBlendFunction);
}
