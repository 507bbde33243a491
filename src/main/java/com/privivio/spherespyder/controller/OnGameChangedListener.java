/*
 * Callbacks announcing that the game is lost or won.
 */
package com.privivio.spherespyder.controller;

public interface OnGameChangedListener {

	void onGameOver();
	
	void onGameWin();
}
