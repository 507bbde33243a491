package com.lanlelin.cardgames.engine.view;

/**
 * Card suits; getValue is the model's suit code.
 */
public enum Color {
	CLUB(2), DIAMOND(3), HEART(1), SPADE(0);

	private final int value;

	Color(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
