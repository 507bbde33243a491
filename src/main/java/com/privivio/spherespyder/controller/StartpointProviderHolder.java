/*
 * Supplies fixed start-point layouts for a handful of board configurations. When the class loads,
 * the static block fills two tables under the same packed key built from rows, columns, start
 * point count and packs: one table maps each key to Points indexed by their flat offset, the other
 * to a list of integers. fill packs its arguments the same way and throws if no layout exists for
 * them. Otherwise it adds both entries to the caller's collections. Nothing in this class changes
 * the tables after loading.
 */
package com.privivio.spherespyder.controller;

import com.privivio.spherespyder.model.Point;

import java.util.ArrayList;
import java.util.HashMap;

public class StartpointProviderHolder implements IStartpointProvider {

	/**
	 * Inner maps are keyed by Point.getOffset(), so each point's offset depends on the row width
	 * it was built with.
	 */
	static final HashMap<Integer, HashMap<Integer, Point>> hms = new HashMap<Integer, HashMap<Integer, Point>>();
	static final HashMap<Integer, ArrayList<Integer>> hmsalcont = new HashMap<Integer, ArrayList<Integer>>();

	static {
		// Rows 5, columns 8, one start point, 3 packs: 5 + 2048 + 65536 + 50331648 = 50399237.
		int hash = getHash(5, 8, 1, 3);
		HashMap<Integer, Point> hm = new HashMap<Integer, Point>();
		Point p = new Point(2, 3, 8);
		// Point(2, 3, 8) has offset 2*8+3 = 19, which becomes its key here.
		hm.put(p.getOffset(), p);
		hms.put(hash, hm);
		ArrayList<Integer> al = new ArrayList<Integer>();
		al.add(1);
		al.add(1);
		al.add(1);
		al.add(1);
		hmsalcont.put(hash, al);
		// ====================
		hash = getHash(6, 9, 2, 3);
		hm = new HashMap<Integer, Point>();
		p = new Point(2, 2, 9);
		hm.put(p.getOffset(), p);
		p = new Point(3, 6, 9);
		hm.put(p.getOffset(), p);
		hms.put(hash, hm);
		al = new ArrayList<Integer>();
		al.add(2);
		al.add(2);
		al.add(2);
		hmsalcont.put(hash, al);
		// ====================
		hash = getHash(6, 11, 1, 5);
		hm = new HashMap<Integer, Point>();
		p = new Point(2, 5, 11);
		hm.put(p.getOffset(), p);
		hms.put(hash, hm);
		al = new ArrayList<Integer>();
		al.add(1);
		al.add(1);
		al.add(1);
		al.add(1);
		hmsalcont.put(hash, al);
		// ====================
		hash = getHash(6, 9, 2, 1);
		hm = new HashMap<Integer, Point>();
		p = new Point(2, 4, 9);
		hm.put(p.getOffset(), p);
		p = new Point(3, 4, 9);
		hm.put(p.getOffset(), p);
		hms.put(hash, hm);
		al = new ArrayList<Integer>();
		al.add(2);
		hmsalcont.put(hash, al);
		// ====================
		hash = getHash(8, 11, 2, 5);
		hm = new HashMap<Integer, Point>();
		p = new Point(3, 5, 11);
		hm.put(p.getOffset(), p);
		p = new Point(4, 5, 11);
		hm.put(p.getOffset(), p);
		hms.put(hash, hm);
		al = new ArrayList<Integer>();
		al.add(2);
		al.add(1);
		al.add(1);
		hmsalcont.put(hash, al);
		// ====================

	}

	// packs each parameter into its own byte: rows | columns << 8 | startpointscount << 16 | packs << 24
	static int getHash(int rows, int columns, int startpointscount, int packs) {
		// Each argument must stay within 0..255 or it spills into the next byte and keys can
		// collide; packs of 128 or more make the result negative.
		int hash = rows;
		hash += (columns << 8);
		hash += (startpointscount << 16);
		hash += (packs << 24);
		return hash;
	}

	// provides startpoints for given input
	@Override
	public void fill(HashMap<Integer, Point> startpoints, ArrayList<Integer> al, int columns, int rows, int packs,
			int startpointcount) throws Exception {
		// fill takes columns before rows, but getHash wants rows first; this call reorders them so
		// the keys match the table.
		int hash = getHash(rows, columns, startpointcount, packs);
		if (!hms.containsKey(hash)) {
			String s = String
					.format("There are no start points for columns=%1$s, rows=%2$s, startpointcount=%3$s, packs=%4$s",
							Integer.valueOf(columns), Integer.valueOf(rows), Integer.valueOf(startpointcount), Integer.valueOf(packs));
			throw new Exception(s);
		}
		// putAll copies only the mappings, so the caller gets the same Point objects held in the
		// static table.
		startpoints.putAll(hms.get(hash));
		al.addAll(hmsalcont.get(hash));
	}

}
