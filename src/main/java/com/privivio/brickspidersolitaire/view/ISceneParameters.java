/*
 * Gives views the scene's layout numbers, shared textures, controller and game actions without
 * tying them to one scene class. SphereHolderView reads getTotalSpheres, getHeight and
 * getBottomOffset to place itself. On a touch-down it calls anyAction and isEnableActions, and on
 * the following touch-up it calls switchActiveSphere.
 */
package com.privivio.brickspidersolitaire.view;

import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.privivio.spherespyder.controller.Controller;
import com.privivio.spherespyder.model.Point;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public interface ISceneParameters{
		boolean isEnableActions();
		int getWidth();
		int getHeight();
		int getBottomOffset();
		float getScale();
		int getTotalSpheres();
		int getTotalCardSlotHolders();
		int getColorSelectedCard();
		int getColorAvailableMoveCard();
		int[] getGridRect(Point cardSlotPoint);
		TextureRegion getTransparentTextureRegion();
		CustomSceneView getScene();
		Controller getController();
		
		boolean tryToMoveByClick(CardHolderView cardholder);
		void switchActiveSphere(int number);
		
		Scene onLoadScene();
		
		boolean tryToMoveByDoubleClick();
		void startAutoHomeMove(CardSlotView fromHolder);
		CardHolderView getPlaceHolder(int fromOffset, int toOffset, int count, int count_open);
		
		void setCardOpenAnimation(CardSlotView card, boolean keepold);
		
		void releaseLastCardSlotView();
		void setLastCardSlotView(CardSlotView fromCardSlotView);
		/**
		 * SphereHolderView calls this on every touch-down, before it checks isEnableActions, so it
		 * runs even while actions are disabled.
		 */
		void anyAction();
		}
