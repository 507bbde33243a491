package com.lanlelin.cardgames.engine.view;

/**
 * What a card slot shows: nothing, a card, or an empty holder of a kind; the thirteen rank
 * holders run from A down to 2. getValue is the ordinal.
 */
public enum CardSlotType {
	SLOT_NONE, SLOT_ALLCARDS, SLOT_CARD, SLOT_DECK_EMPTY, SLOT_EMPTY, SLOT_A_CARDS, SLOT_K_CARDS, SLOT_Q_CARDS, SLOT_J_CARDS, SLOT_10_CARDS, SLOT_9_CARDS, SLOT_8_CARDS, SLOT_7_CARDS, SLOT_6_CARDS, SLOT_5_CARDS, SLOT_4_CARDS, SLOT_3_CARDS, SLOT_2_CARDS;

	public int getValue() {
		return ordinal();
	}
}
