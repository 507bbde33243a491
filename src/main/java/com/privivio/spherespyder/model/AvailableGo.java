package com.privivio.spherespyder.model;

import java.util.ArrayList;

//object used for holding available destinations of one of the available cslots with cards
public class AvailableGo {

	/**
	 * Starts empty and is handed out live for callers to fill.
	 */
	private ArrayList<Integer> cshIndeces = new ArrayList<Integer>();
	
	private int sphere;
	private CardSlot cs;

	public AvailableGo(int sphere, CardSlot cs) {
		this.sphere=sphere;
		this.cs=cs;
	}
	
	public CardSlot getCs() {
		return cs;
	}
	public int getSphereNumber() {
		return sphere;
	}

	public ArrayList<Integer> getCshIndeces() {
		return cshIndeces;
	}

	/**
	 * Sphere number sits in the low byte and the slot offset above it. equals is not overridden,
	 * so instances with equal hashes are still distinct keys.
	 */
	@Override
	public int hashCode() {
		int hash = sphere;
		int offset = cs.getPoint().getOffset();
		hash = hash + (offset << 8);
		return hash;
	}
}
