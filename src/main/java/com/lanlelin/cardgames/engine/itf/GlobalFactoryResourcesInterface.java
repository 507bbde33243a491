/*
 * Values the game supplies to the engine: the AndEngine screen orientation and camera size, its
 * AppInfo, and the strings for its ads and policy link.
 */
package com.lanlelin.cardgames.engine.itf;

import com.lanlelin.cardgames.engine.utils.AppInfo;

import org.anddev.andengine.engine.options.EngineOptions;

/**
 * The game's screen, ad units and links.
 */
public interface GlobalFactoryResourcesInterface {
	EngineOptions.ScreenOrientation getOrientation();

	int getCameraWidth();

	int getCameraHeight();

	AppInfo getAppInfo();

	String getUid();

	String getPolicyUrl();

	String getInterstialUid();
}
