/*
 * Pairs a sphere number with a card slot. The hash is sphere + (offset << 8), so sphere 2 with
 * offset 19 gives 4866.
 */
package com.privivio.spherespyder.model;

//container for available cslots with cards in moment
public class FreePowerContainer {

	private int sphere;
	private CardSlot cs;

	public FreePowerContainer(int sphere, CardSlot cs) {
		this.sphere=sphere;
		this.cs=cs;
	}
	
	public CardSlot getCs() {
		return cs;
	}
	public int getSphereNumber() {
		return sphere;
	}

	@Override
	public int hashCode() {
		int hash = sphere;
		int offset = cs.getPoint().getOffset();
		hash = hash + (offset << 8);
		return hash;
	}
}
