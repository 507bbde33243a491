package com.lanlelin.cardgames.engine.utils;

/**
 * What the engine shows of the game: its name.
 */
public abstract class AppInfo {
	public abstract String getAppName();
}
