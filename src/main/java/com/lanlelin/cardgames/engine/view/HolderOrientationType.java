package com.lanlelin.cardgames.engine.view;

/**
 * How a holder's cards are laid out.
 */
public enum HolderOrientationType {
	NONE, LANDSCAPE, PORTRAIT, HORZ_CROSS
}
