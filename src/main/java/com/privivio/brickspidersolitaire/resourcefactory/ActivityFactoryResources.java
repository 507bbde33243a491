/*
 * Tells the card engine which activity classes to open for the new-game, settings, other-games,
 * help and load screens. The main, settings and load activities belong to this app; the more-apps
 * and help activities come from the engine. Instances are created by `HolderUtils` and stored in
 * the engine's holders.
 */
package com.privivio.brickspidersolitaire.resourcefactory;

import android.content.Context;

import com.lanlelin.cardgames.engine.HelpActivity;
import com.lanlelin.cardgames.engine.MoreAppsActivity;
import com.lanlelin.cardgames.engine.itf.ActivityFactoryResourcesInterface;
import com.privivio.brickspidersolitaire.LoadActivity;
import com.privivio.brickspidersolitaire.MainActivity;
import com.privivio.brickspidersolitaire.SettingsActivity;

public class ActivityFactoryResources implements ActivityFactoryResourcesInterface {

	private final Context ctx;
	
	/**
	 * Package-private, so only code in this package, such as `HolderUtils`, can create an
	 * instance.
	 */
	ActivityFactoryResources(Context ctx ){
		this.ctx = ctx;
	}
	@Override
	public Class<?> getNewActivityClass() {		
		return MainActivity.class;
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}

	@Override
	public Class<?> getOtherGamesActivityClass() {
		return MoreAppsActivity.class; 
	}
	@Override
	public Class<?> getHelpGameActivityClass() {
		return HelpActivity.class; 
	}
	
	@Override
	public Class<?> getLoadActivityClass() {
		return LoadActivity.class; 
	}

	 
}
