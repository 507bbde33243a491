package com.lanlelin.cardgames.engine.holders;

import com.lanlelin.cardgames.engine.itf.ActivityFactoryResourcesInterface;
import com.lanlelin.cardgames.engine.itf.GameControllerInterface;
import com.lanlelin.cardgames.engine.itf.GlobalFactoryResourcesInterface;

/**
 * What the game built on the engine hands in: its resource factories and the controller of its
 * rules.
 */
public class Holders {
	public static GlobalFactoryResourcesInterface GlobalFactoryResourcesInstance;
	public static ActivityFactoryResourcesInterface ActivityFactoryResourcesInstance;
	public static GameControllerInterface GameController;
}
