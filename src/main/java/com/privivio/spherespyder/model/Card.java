/*
 * Immutable playing card with a suit and a rank index. Its hash packs the suit together with the
 * rank's bit value from Cards.cardsMap.
 */
package com.privivio.spherespyder.model;

public class Card {
	final int suit;
	final int card;

	/**
	 * A rank index outside 0..12 makes get return null, and unboxing it throws
	 * NullPointerException.
	 */
	public int getCardValue() {
		return Cards.cardsMap.get(card);
	}

	public int getCardNumber() {
		return card;
	}

	public int getSuit() {
		return suit;
	}

	public Card(int suit, int card) {
		this.suit = suit;
		this.card = card;
	}

	@Override
	public int hashCode() {
		int hash = this.suit;
		hash = hash + (this.getCardValue() << 8);
		return hash;
	}

}
