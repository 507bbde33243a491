/*
 * Settings screen that adds this game's preference XML to the inherited settings and has
 * applyGlobalSettings report false.
 */
package com.privivio.brickspidersolitaire;

import com.lanlelin.cardgames.engine.GlobalSettingsActivity;

public class SettingsActivity extends GlobalSettingsActivity {
	public SettingsActivity() {
		addResourceSettings = R.xml.brickspidersolitaire_prefs;
	}

	@Override
	protected boolean applyGlobalSettings() {
		return false;
	}
}
