// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity;

import org.anddev.andengine.engine.handler.IUpdateHandler;

/**
 * Declares only part of AndEngine's IEntity: rotation, scale and alpha are on Entity alone here.
 */
public interface IEntity extends IUpdateHandler {
    float getX();

    float getY();

    void setPosition(float pX, float pY);

    int getZIndex();

    void setZIndex(int pZIndex);

    boolean isVisible();

    void setVisible(boolean pVisible);

    IEntity getParent();

    void setParent(IEntity pParent);

    void setColor(float pRed, float pGreen, float pBlue);

    void attachChild(IEntity pEntity);

    boolean detachChild(IEntity pEntity);

    int getChildCount();

    IEntity getChild(int pIndex);

    void sortChildren();

    void registerUpdateHandler(IUpdateHandler pUpdateHandler);

    boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);
}
