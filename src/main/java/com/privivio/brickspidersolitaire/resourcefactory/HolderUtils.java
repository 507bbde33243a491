/*
 * Installs this app's two factory objects into the engine's static holder fields; both are built
 * from the same Context.
 */
package com.privivio.brickspidersolitaire.resourcefactory;

import android.content.Context;

import com.lanlelin.cardgames.engine.holders.Holders;

public abstract class HolderUtils {


	/**
	 * Each call replaces both previously stored instances with new ones.
	 */
	public static void setFactories(Context ctx){
		Holders.GlobalFactoryResourcesInstance = new GlobalFactoryResources(ctx);
		Holders.ActivityFactoryResourcesInstance = new ActivityFactoryResources(ctx);
	}

}
