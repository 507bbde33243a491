package com.lanlelin.cardgames.engine.view;

/**
 * Card ranks; getValue is the model's rank bit, from TWO = 1 to KING = 2048, and ACE = 4096.
 */
public enum Value {
	ACE(1 << 12), TWO(1), THREE(1 << 1), FOUR(1 << 2), FIVE(1 << 3), SIX(1 << 4), SEVEN(1 << 5), EIGHT(1 << 6),
	NINE(1 << 7), TEN(1 << 8), JACK(1 << 9), QUEEN(1 << 10), KING(1 << 11);

	private final int value;

	Value(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
