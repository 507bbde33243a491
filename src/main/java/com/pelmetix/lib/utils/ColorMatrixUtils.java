package com.pelmetix.lib.utils;

import android.graphics.ColorMatrix;

public class ColorMatrixUtils {
	/** Scales the alpha channel by the factor. */
	public static void setAlpha(ColorMatrix cm, float alpha) {
		cm.setScale(1, 1, 1, alpha);
	}

	/** Scales red, green and blue by the factor. */
	public static void setBrightness(ColorMatrix cm, float brightness) {
		cm.setScale(brightness, brightness, brightness, 1);
	}
}
