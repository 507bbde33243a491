package com.pelmetix.lib.utils;

import android.os.Build;

/**
 * Flags computed once from SDK_INT at class load. eqNN is an exact match, geNN is >= and leNN is
 * <=. For example, 21 is level 7, 23 is levels 9-10, 30-32 are 11-13, 40 is 14-15, and 41-43 are
 * 16-18.
 */
public final class AndVer {
	public static final int API = Build.VERSION.SDK_INT;

	// minimum
	public static final boolean EC_plus = API >= 7;

	// eq level
	public static final boolean EC = API == 7;
	public static final boolean eq21 = API == 7;

	// ge level
	public static final boolean ge21 = API >= 7;

	// le level
	public static final boolean le21 = API <= 7;

	// next minimum
	public static final boolean FR_plus = API >= 8;

	// eq level
	public static final boolean FR = API == 8;
	public static final boolean eq22 = API == 8;

	// ge level
	public static final boolean ge22 = API >= 8;

	// le level
	public static final boolean le22 = API <= 8;

	// next minimum
	public static final boolean GB_plus = API >= 9;

	// eq level
	public static final boolean GB = API == 9 || API == 10;
	/**
	 * This band spans two levels, so le23 tests <= 10 while ge23 tests >= 9.
	 */
	public static final boolean eq23 = API == 9 || API == 10;

	// ge level
	public static final boolean ge23 = API >= 9;

	// le level
	public static final boolean le23 = API <= 10;

	// next minimum
	public static final boolean HC_plus = API >= 11;

	// eq level
	public static final boolean HC = API == 11;
	public static final boolean HC1 = API == 12;
	public static final boolean HC2 = API == 13;
	public static final boolean eq30 = API == 11;
	public static final boolean eq31 = API == 12;
	public static final boolean eq32 = API == 13;

	// ge level
	public static final boolean ge30 = API >= 11;
	public static final boolean ge31 = API >= 12;
	public static final boolean ge32 = API >= 13;

	// le level
	public static final boolean le30 = API <= 11;
	public static final boolean le31 = API <= 12;
	public static final boolean le32 = API <= 13;

	// next minimum
	public static final boolean ICS_plus = API >= 14;

	// eq level
	public static final boolean ICS0 = API == 14;
	public static final boolean ICS = API == 15;
	/**
	 * eq40 covers both 14 and 15, which ICS0 and ICS split apart.
	 */
	public static final boolean eq40 = API == 14 || API == 15;

	// ge level
	public static final boolean ge40 = API >= 14;

	// le level
	public static final boolean le40 = API <= 15;

	// next minimum
	public static final boolean JB1_plus = API >= 16;

	// eq level
	public static final boolean JB1 = API == 16;
	public static final boolean eq41 = API == 16;

	// ge level
	public static final boolean ge41 = API >= 16;

	// le level
	public static final boolean le41 = API <= 16;

	// next minimum
	public static final boolean JB2_plus = API >= 17;

	// eq level
	public static final boolean JB2 = API == 17;
	public static final boolean eq42 = API == 17;

	// ge level
	public static final boolean ge42 = API >= 17;

	// le level
	public static final boolean le42 = API <= 17;

	// next minimum
	public static final boolean JB3_plus = API >= 18;

	// eq level
	public static final boolean JB3 = API == 18;
	public static final boolean eq43 = API == 18;

	// ge level
	public static final boolean ge43 = API >= 18;

	// le level
	public static final boolean le43 = API <= 18;

	/**
	 * The apiNN flags are all "at least" checks and duplicate the matching ge flags. For example,
	 * api14 equals ge40.
	 */
	public static final boolean api9 =  API >= 9;
	public static final boolean api10 =  API >= 10;
	public static final boolean api11 =  API >= 11;
	public static final boolean api12 =  API >= 12;
	public static final boolean api13 =  API >= 13;
	public static final boolean api14 =  API >= 14;
	public static final boolean api15 =  API >= 15;
	public static final boolean api16 =  API >= 16;
	public static final boolean api17 =  API >= 17;
	/**
	 * Same as API >= 18, i.e. ge43.
	 */
	public static final boolean api18 =  API < 18 ? false : true;
}
