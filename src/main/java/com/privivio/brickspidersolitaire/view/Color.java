/*
 * View suits, with `getModelValue` giving the model suit code, and -1 for null.
 */
package com.privivio.brickspidersolitaire.view;

public enum Color {
	CLUB, 
	HEART,
	SPADE, 
	DIAMOND;
	
	public static int getModelValue(Color color){
		return (color == CLUB) ? 2 : (color == DIAMOND) ? 3 : (color == HEART) ? 1 : (color == SPADE) ? 0 : -1;  
	}
}
