/*
 * Linear congruential number generator with one static seed that every call shares, plus decimal
 * rounding.
 */
package com.privivio.brickspidersolitaire.utils;

import java.math.BigDecimal;

public class Random {

	private static long m_seed = 0;

	public static int random(int pRange){
		return random(pRange, System.currentTimeMillis()); 
	}


	public static int random(int pRange, long pInc){
		int result = 0;
		if(pRange > 0){
			// Mixes pInc into the seed before stepping it; the long arithmetic wraps silently on
			// overflow. A range of 0 or less returns 0 and leaves the seed unchanged.
			m_seed = 2531011 + 214013 * (m_seed + pInc);

			// Drops the low 16 bits; the seed can be negative and `%` keeps the sign, so the
			// result is negated to land in 0..pRange-1.
			result = (int) ((m_seed >> 16) % pRange);

			if(result < 0){
				result = -result;
			}
		}
		return result;
	}
	
	public static double round(double d, int decimalPlace) {  
		// Rounds via the decimal string form with half-up, so round(2.345, 2) gives 2.35.
		return new BigDecimal(Double.toString(d)).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).doubleValue();  
	} 
}
