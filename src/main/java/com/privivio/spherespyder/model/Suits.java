/*
 * Suit identifiers numbered 0 to 3.
 */
package com.privivio.spherespyder.model;

public abstract class Suits {
	public static final int Spades = 0;
	public static final int Hearts = 1;	
	public static final int Clubs = 2;
	public static final int Diamonds = 3;
}
