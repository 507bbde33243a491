/*
 * Callbacks through which the game's controller, once handed them by setCallbacks, reports to the
 * screen: where holders sit, card moves, card and button redraws, move and time counts, and a lost
 * or won game.
 */
package com.lanlelin.cardgames.engine.itf;

import java.util.AbstractList;

/**
 * What the game's controller tells the game screen.
 */
public interface GameCallbacksInterface {
	void initHolders();

	void updateHolderRectangle(int key, int left, int top);

	void moveCardBegin(int src, int dst);

	void moveCardEnd(int src, int dst, boolean overrideAnimation, float animationDuration);

	void moveCardEnd(int src, int dst);

	void updateTopCards(boolean updateEach);

	void updateCards(AbstractList<CardSlotInterface> cslist);

	void updateButtonEnabled(String button, boolean enabled);

	void setTotalMoves(int totalMoves);

	void setTotalTime(int totalTime);

	void gameOver();

	void winGame();

	void backlightCards(int src, int dst);

	void undoredo();
}
