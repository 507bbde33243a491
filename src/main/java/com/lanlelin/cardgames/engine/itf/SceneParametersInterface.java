/*
 * The game screen as card views and buttons call it: whether actions are enabled, button clicks,
 * highlight colours, holder bounds, and move attempts by drag or click for a CardSlotView at a
 * touch position.
 */
package com.lanlelin.cardgames.engine.itf;

import com.lanlelin.cardgames.engine.view.CardSlotView;
import com.lanlelin.cardgames.engine.view.CustomSceneView;

/**
 * The game screen, as the engine's card views and buttons see it.
 */
public interface SceneParametersInterface {
	boolean isEnableActions();

	void clickButton(String tag);

	int getColorSelectedCard();

	int getColorAvailableMoveCard();

	void updateHolderRectangle(int key, int left, int top, int width, int height);

	void anyAction();

	boolean tryToMoveByClick(CardSlotView csv, int posX, int posY);

	void setLastCardSlotView(CardSlotView csv);

	boolean tryToMove(CardSlotView csv, int posX, int posY);

	CustomSceneView getScene();

	void resetActions(CardSlotView csv);

	void showBacklightInProcess(boolean inProcess);
}
