package com.privivio.spherespyder.model;

import java.util.LinkedHashMap;

/**
 * Rank tables shared by the card model. Rank indexes 0..12 map to single-bit values in cardsMap
 * and to display labels in cardsMapValues. The LinkedHashMap keeps both in ascending rank order.
 */
public abstract class Cards {

	/**
	 * Each rank has its own bit, from 1 for a two up to 4096 for an ace, so several ranks can be
	 * combined in one int.
	 */
	public static final int CARD_2 = 1;
	public static final int CARD_3 = 1<<1;
	public static final int CARD_4 = 1<<2;
	public static final int CARD_5 = 1<<3;
	public static final int CARD_6 = 1<<4;
	public static final int CARD_7 = 1<<5;	
	public static final int CARD_8 = 1<<6;	
	public static final int CARD_9 = 1<<7;	
	public static final int CARD_10 = 1<<8;
	public static final int CARD_KNAVE = 1<<9;	
	public static final int CARD_QUEEN = 1<<10;
	public static final int CARD_KING = 1<<11;
	public static final int CARD_ACE = 1<<12;
	
	/**
	 * Public, mutable and static: any change here alters every Card's value and hash.
	 */
	static public LinkedHashMap<Integer,Integer> cardsMap =  new LinkedHashMap<Integer,Integer>();
	static {
		cardsMap.put(0, CARD_2);
		cardsMap.put(1, CARD_3);
		cardsMap.put(2, CARD_4);
		cardsMap.put(3, CARD_5);
		cardsMap.put(4, CARD_6);
		cardsMap.put(5, CARD_7);
		cardsMap.put(6, CARD_8);
		cardsMap.put(7, CARD_9);
		cardsMap.put(8, CARD_10);
		cardsMap.put(9, CARD_KNAVE);
		cardsMap.put(10, CARD_QUEEN);
		cardsMap.put(11, CARD_KING);
		cardsMap.put(12, CARD_ACE);
	}

	static public LinkedHashMap<Integer,String> cardsMapValues =  new LinkedHashMap<Integer,String>();
	static {
		cardsMapValues.put(0, "2");
		cardsMapValues.put(1, "3");
		cardsMapValues.put(2, "4");
		cardsMapValues.put(3, "5");
		cardsMapValues.put(4, "6");
		cardsMapValues.put(5, "7");
		cardsMapValues.put(6, "8");
		cardsMapValues.put(7, "9");
		cardsMapValues.put(8, "10");
		cardsMapValues.put(9, "V");
		cardsMapValues.put(10, "Q");
		cardsMapValues.put(11, "K");
		cardsMapValues.put(12, "A");
	}
	/**
	 * Static initializers run in text order, so this reads 13 only because it follows the block
	 * that fills cardsMap; moved above it, it would be 0.
	 */
	public static final int totalCards = cardsMap.size();
	
}
