/*
 * Read-only view of a board configuration: its key and five counts.
 */
package com.privivio.brickspidersolitaire.game;

public interface IGameModel {
	
	public long getHash();
	
	public int getSpheres();
	public int getColumns();
	public int getRows();
	public int getStartpointscount();
	public int getPacks();

}
