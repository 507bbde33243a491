package com.lanlelin.cardgames.engine.itf;

import com.lanlelin.cardgames.engine.view.Card;
import com.lanlelin.cardgames.engine.view.CardSlotSelectParams;
import com.lanlelin.cardgames.engine.view.CardSlotType;

/**
 * One place for a card in a holder, as the game's controller keeps it.
 */
public interface CardSlotInterface {
	float getWidth();

	float getHeight();

	int getIndex();

	int getParentHolder();

	HolderInterface getParentHolderInstance();

	boolean isDraw();

	boolean isHideCard();

	boolean isCanMove();

	boolean isCanMoveHolder();

	boolean isCanClick();

	void onSingleClick();

	void onDoubleClick();

	CardSlotSelectParams getSelectParams();

	CardSlotType getType();

	Card getCard();
}
