package com.privivio.spherespyder.controller;

import com.privivio.spherespyder.model.Point;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * {@code Model} startpoint tool
 *
 */
public interface IStartpointProvider {
	
	/**
	 * Fills startpoints for the given Model
	 * @param startPoints - generate start points as map, key: Integer, Value: {@link Point}
	 * @param startpointscountarray
	 * @param columns
	 * @param rows
	 * @param packs
	 * @param startPointsCount - count of start points in the model
	 * @throws Exception
	 */
	void fill(final HashMap<Integer,Point> startPoints, 
	              final ArrayList<Integer> startpointscountarray,
			      final int columns, final int rows, final int packs, final int startPointsCount) throws Exception;

}
