package com.lanlelin.cardgames.engine.itf;

import com.lanlelin.cardgames.engine.view.CardSlotView;

/**
 * Called when a card's move animation ends.
 */
public interface ActionPerformedInterface {
	void doAction(CardSlotView csv, boolean append);
}
