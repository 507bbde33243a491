package com.lanlelin.cardgames.engine.view;

/**
 * Whether a card slot can be selected.
 */
public class CardSlotSelectParams {
	public boolean IsCanSelected;
}
