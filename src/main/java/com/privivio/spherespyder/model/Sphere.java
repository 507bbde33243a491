/*
 * One board area whose card slots sit in a flat row-major array. setNumberineachrow and setRows
 * must be called before init, which sizes the array from them. Both getCardSlot overloads turn
 * their argument into an index through Point.
 */
package com.privivio.spherespyder.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Queue;

public class Sphere {
	private Queue<Integer> filledQueue;
	private LinkedHashSet<Integer> fills = new LinkedHashSet<Integer>();
	CardSlot[] slots;
	int number; // number/id of sphere
	private int totalcardslots;
	private HashMap<Integer, Point> startpoints;
	int numberineachrow;
	int rows;

	public Sphere(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumberineachrow(int numberineachrow) {
		this.numberineachrow=numberineachrow;
	}

	public void setRows(int rows) {
		this.rows=rows;

	}

	public void init() {
		// Nine columns by six rows gives 54 slots; each call to init replaces the array with an
		// empty one.
		totalcardslots = this.numberineachrow*this.rows;
		slots = new CardSlot[totalcardslots];
	}

	public void setStartPoints(HashMap<Integer, Point> startpoints) {
		this.startpoints=startpoints;
	}

	public HashMap<Integer, Point> getStartpoints() {
		return startpoints;
	}

	public CardSlot getCardSlot(int r, int c) {
		// No bounds check: with width 9, row 0 column 9 resolves to offset 9, which is row 1
		// column 0.
		Point p = new Point(r, c, this.numberineachrow);
		int offset = p.getOffset();
		return slots[offset];
		
	}
	public CardSlot getCardSlot(int offset) {
		// The round trip through Point gives back the same offset whenever the width is nonzero; a
		// zero width throws ArithmeticException.
		Point p = new Point(offset, this.numberineachrow);
		return slots[p.getOffset()];
		
	}

	public Queue<Integer> getFilledQueue() {
		return filledQueue;
	}

	public LinkedHashSet<Integer> getFills() {
		return fills;
	}

	public int getTotalcardslots() {
		return totalcardslots;
	}

	public void setFilledQueue(Queue<Integer> filledQueue) {
		this.filledQueue = filledQueue;
	}

	public void setFills(LinkedHashSet<Integer> fills) {
		this.fills=fills;
	}

	public CardSlot[] getSlots() {
		return slots;
	}

	/**
	 * Copies at most get entries in the source HashMap's iteration order. The count is checked
	 * after each put, so a count of 0 or less still copies one entry, an empty source copies none,
	 * and a null count throws on unboxing.
	 */
	public void setStartPoints(HashMap<Integer, Point> startpoints, Integer get) {
		this.startpoints = new HashMap<Integer, Point>();
		int cnt = get;
		int j=0;
		for (Integer i : startpoints.keySet()) {
			this.startpoints.put(i, startpoints.get(i));
			if (++j>=cnt) {break;}
		}
	}


}
