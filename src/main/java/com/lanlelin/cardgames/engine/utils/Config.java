package com.lanlelin.cardgames.engine.utils;

import android.content.Context;

import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.AbstractConfig;

/**
 * The game's settings, in the one preferences file CFG_NAME that the settings screen writes;
 * keys and defaults are resources.
 */
public class Config extends AbstractConfig {
	public static final String CFG_NAME = "config";

	protected Config(Context context) {
		super(context);
	}

	/**
	 * The settings of the running application.
	 */
	public static Config get() {
		return new Config(ExFactory.getContext());
	}

	@Override
	public String getPrefName() {
		return CFG_NAME;
	}
}
