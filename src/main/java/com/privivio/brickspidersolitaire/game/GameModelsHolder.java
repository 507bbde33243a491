/*
 * Builds two fixed lookup tables when the class loads and answers queries against them. `modes`
 * maps a packed (field size, suit index, difficulty) key to a sequential mode number from 0 to 17.
 * `games` maps field indices 0 to 2 to board descriptions. Both `getGameModel(int,int,int)` and
 * `getGameModelGlobalHash` pack their arguments with `getHash` and read `modes`; only the former
 * first converts a suit count of 1, 2 or 4 to the index 0, 1 or 2. `getGameModelCardSlotHolders`
 * returns a holder count that depends on difficulty and suit but not on field.
 */
package com.privivio.brickspidersolitaire.game;

import java.util.HashMap;

public class GameModelsHolder {

	private static final HashMap<Long, Long> modes;
	private static final HashMap<Long, IGameModel> games;
	
	static{
		modes = new HashMap<Long, Long>();
		games = new HashMap<Long, IGameModel>();
		long levelcount = 0;
		// Difficulty is the outer loop, field the middle one and suit the inner one, so a mode
		// number is difficulty*9 + field*3 + suit; difficulty 1, field 2, suit 0 gives 9+6+0 = 15.
		for (int iUpLeveleLoopByDifficulty = 0; iUpLeveleLoopByDifficulty < 2; iUpLeveleLoopByDifficulty++){
			for (int iMiddleLeveleLoopByFieldSize = 0; iMiddleLeveleLoopByFieldSize < 3; iMiddleLeveleLoopByFieldSize++){
				for (int iDownLeveleLoopBySuits = 0; iDownLeveleLoopBySuits < 3; iDownLeveleLoopBySuits++){
					long hash = getHash(iMiddleLeveleLoopByFieldSize, iDownLeveleLoopBySuits, iUpLeveleLoopByDifficulty);
					modes.put(hash, levelcount);			
					levelcount++;
				}
			}
		}
		 		
		long field;
		field = 0;
		// The arguments are spheres, rows, columns, packs and start points, in that order; each
		// board's key equals its field index and is also stored on the board through `setHash`.
		GameModelsHolderInternalClasses gmhic = new GameModelsHolderInternalClasses(4, 5, 8, 3, 1);
		gmhic.setHash(field);
		games.put(field, gmhic);
		field = 1;
		GameModelsHolderInternalClasses gmhic1 = new GameModelsHolderInternalClasses(3, 6, 9, 3, 2);
		gmhic1.setHash(field);
		games.put(field, gmhic1);
		field = 2;
		GameModelsHolderInternalClasses gmhic2 = new GameModelsHolderInternalClasses(4, 6, 11, 5, 1);
		gmhic2.setHash(field);
		games.put(field, gmhic2);
		
	}
	public static long getHash(long field, int suit, int complexity){
		// Complexity sits in the low bits, field from bit 8 and suit from bit 16; getHash(2, 1, 1)
		// = 1 + 512 + 65536 = 66049.
		long hash = (long)complexity;
		hash += (long)(int)(field << 8);
		hash += (long)(suit << 16);
		return hash;
	}
	
	public static long getGameModel(int field, int suit, int complexity){
		// Suit 1 becomes 0, 2 becomes 1 and 4 becomes 2. A suit that maps outside 0 to 2 builds a
		// key missing from `modes`, and unboxing the null result to `long` throws a
		// NullPointerException.
		long hash = getHash(field, (suit == 4) ? 2 : suit - 1, complexity);
		return modes.get(hash);
	}
	
	public static IGameModel getGameModel(long hash){
		return games.get(hash);
	}
	
	/**
	 * Packs the key with the getHash layout used to fill modes.
	 */
	public static long getGameModelGlobalHash(int field, int suit, int complexity){
		long hash = getHash(field, suit, complexity);
		return modes.get(hash);
	}	
	
	public static int getGameModelCardSlotHolders(int field, int suit, int complexity){
		int result = 4;
		// Every case uses the same rule: 6 holders at complexity 0, otherwise 5 for four suits and
		// 4 for anything else; a field outside 0 to 2 keeps the default of 4.
		switch (field){
		case 0://4 x 5 x 8
			result = (complexity == 0) ? 6 : (suit == 4) ? 5 : 4;
			break;
		case 1://3 x 6 x 9
			result = (complexity == 0) ? 6 : (suit == 4) ? 5 : 4;
			break;
		case 2://4 x 6 x 11
			result = (complexity == 0) ? 6 : (suit == 4) ? 5 : 4;
			break;			
		}
		return result;		
	}
}
