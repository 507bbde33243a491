/*
 * Turns a model card into the view's `Card` constant and caches the result by the model card's
 * hash code. `colors` maps model suit codes 0 to 3 to `Color` ordinals. `values` maps the model's
 * one-bit rank flags, 1 for two up to 2048 for king and 4096 for ace, to `Value` ordinals. The
 * `Card` constant sits at colour ordinal * 13 + value ordinal.
 */
package com.privivio.brickspidersolitaire.view;

import java.util.HashMap;

public class CardViewConvert {
	
	private static HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> values = new HashMap<Integer, Integer>();
	
	/**
	 * Filled lazily and shared across all callers; it never shrinks.
	 */
	private static HashMap<Integer, Card> cardvalues = new HashMap<Integer, Card>();
	static{
		colors.put(2, Color.CLUB.ordinal());
		colors.put(3, Color.DIAMOND.ordinal());
		colors.put(1, Color.HEART.ordinal());
		colors.put(0, Color.SPADE.ordinal());
		values.put(4096, Value.ACE.ordinal());
		values.put(1, Value.TWO.ordinal());
		values.put(2, Value.THREE.ordinal());
		values.put(4, Value.FOUR.ordinal());
		values.put(8, Value.FIVE.ordinal());
		values.put(16, Value.SIX.ordinal());
		values.put(32, Value.SEVEN.ordinal());
		values.put(64, Value.EIGHT.ordinal());
		values.put(128, Value.NINE.ordinal());
		values.put(256, Value.TEN.ordinal());
		values.put(512, Value.JACK.ordinal());
		values.put(1024, Value.QUEEN.ordinal());
		values.put(2048, Value.KING.ordinal());
	}
	
	/**
	 * return CardView from the CardModel
	 */
	public static final Card getCardFromModel(com.privivio.spherespyder.model.Card cardsrc){
		// Cards with equal hash codes share one cache entry.
		final int key = cardsrc.hashCode();
		if(!cardvalues.containsKey(key)){
			// An unknown suit or value gives a null lookup, and unboxing it throws a
			// NullPointerException.
			final Color pColor = Color.values()[colors.get(cardsrc.getSuit())];
			final Value pValue = Value.values()[values.get(cardsrc.getCardValue())];
			// Model suit 1 maps to HEART, ordinal 1, so its cards start at index 13.
			cardvalues.put(key, Card.values()[(pColor.ordinal() * 13) + pValue.ordinal()]);			
		}
		return cardvalues.get(key);
	}
}
