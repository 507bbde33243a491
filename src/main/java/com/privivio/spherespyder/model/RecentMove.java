/*
 * Records a move as a card slot holder index plus the card slot involved.
 */
package com.privivio.spherespyder.model;

public class RecentMove {
	
	private int cardholderindex;
	private CardSlot cs;
	
	public RecentMove(int cardholderindex, CardSlot cs) {
		this.cardholderindex = cardholderindex;
		this.cs = cs;
	}

	public int getCardHolderIndex() {
		return cardholderindex;
	}

	public CardSlot getCs() {
		return this.cs;
	}
	
}
