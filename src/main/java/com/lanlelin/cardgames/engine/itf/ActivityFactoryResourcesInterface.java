package com.lanlelin.cardgames.engine.itf;

/**
 * The game's activity for each role the engine opens.
 */
public interface ActivityFactoryResourcesInterface {
	Class<?> getNewActivityClass();

	Class<?> getSettingsActivityClass();

	Class<?> getOtherGamesActivityClass();

	Class<?> getHelpGameActivityClass();

	Class<?> getLoadActivityClass();
}
