/*
 * One board position holding a card, its grid Point, the owning Sphere and a free-power counter
 * that stays between 0 and 1.
 */
package com.privivio.spherespyder.model;

public class CardSlot {

	Point p;
	Sphere parent;
	int freePower=0; // indicates if CardSlot have free power from non assigned cards CardSlot within same sphere
	private Card card;

	public CardSlot(Card card) {

		this.card = card;

	}

	public Card getCard() {
		return this.card;
	}
	public void setCard(Card card) {
		this.card=card;
	}

	public Point getPoint() {
		return p;
	}

	public void setPoint(Point p) {
		this.p=p;

	}

	public Sphere getParent() {
		return parent;
	}

	public void setParent(Sphere parent) {
		this.parent=parent;
	}

	public int getFreePower() {
		return freePower;
	}
	/**
	 * Clamped at 1, so several increases followed by one decrease leave 0.
	 */
	public void increaseFreePower(){
		freePower++;
		if (freePower>1) {
			freePower=1;
		}
	}
	/**
	 * Never drops below 0, so extra decreases have no effect.
	 */
	public void decreaseFreePower() {
		if (freePower>0) {
			freePower--;
		}

	}


}
