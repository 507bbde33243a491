/*
 * Stores one board configuration: five size counts passed to the constructor, plus a key assigned
 * afterwards through `setHash`; the getters return the stored values as they are.
 */
package com.privivio.brickspidersolitaire.game;

public final class GameModelsHolderInternalClasses implements IGameModel {
	/**
	 * Stays 0 until `setHash` is called; `GameModelsHolder` sets it to the board's key in its
	 * `games` map.
	 */
	long hash; 
	int spheres;
	int rows;
	int columns;
	int packs;
	int startpointscount;
	
	public GameModelsHolderInternalClasses(int spheres, int rows, int columns, int packs, int startpointscount){
		this.spheres = spheres;
		this.rows = rows;
		this.columns = columns;
		this.packs = packs;
		this.startpointscount = startpointscount;
	}
	@Override
	public int getColumns() {
		return columns;
	}

	@Override
	public long getHash() {
		return hash;
	}

	@Override
	public int getPacks() {
		return packs;
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public int getSpheres() {
		return spheres;
	}

	@Override
	public int getStartpointscount() {
		return startpointscount;
	}
	
	public void setHash(long hash){
		this.hash = hash;
	}
}
