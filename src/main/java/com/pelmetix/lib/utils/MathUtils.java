/*
 * Clamps an int or long into [min, max]; when min is above max, min wins.
 */
package com.pelmetix.lib.utils;

public class MathUtils {
	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static long clamp(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}
}
