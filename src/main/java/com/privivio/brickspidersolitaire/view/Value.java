/*
 * Card ranks from ACE to KING, with getModelValue giving each rank's model value.
 */
package com.privivio.brickspidersolitaire.view;

import com.privivio.spherespyder.model.Cards;

/**
 * Enumeration for card values
 */
public enum Value {
	ACE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING;
	
	public static int getModelValue(Value value) {
		int cardGraphicValue;
		
		if(value == Value.ACE) {
			// ACE gets a fixed constant instead of a lookup in Cards.cardsMap.
			cardGraphicValue = 4096;
		} else {
			// lookup inside hashmap
			Integer i = Cards.cardsMap.get(value.ordinal()-1);
			if(i!=null) {
				cardGraphicValue = i;
			} else {
				cardGraphicValue = -1;
			}
		}
		
		return cardGraphicValue;
	}
	
}
