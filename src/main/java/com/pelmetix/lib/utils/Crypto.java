package com.pelmetix.lib.utils;

import tiny.lib.misc.utils.StrUtils;

public class Crypto {
	/** The lowercase hex MD5 of the text. */
	public static String md5(String text) {
		return StrUtils.MD5Sum(text);
	}
}
