package com.privivio.spherespyder.controller;

import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;

import java.util.ArrayList;

public interface OnCardSlotHolderChangedListener {

	/**
	 * Called whenever one CardSlotHolder has one new card 
	 * @param csh
	 * @param cs
	 */
	void onChanged(CardSlotHolder csh, CardSlot cs);
	
	/**
     * Called whenever one CardSlotHolder has removed cards
     * @param csh
	 * @param cs2remove - removed cards to view, may be used to display remove animation
     */
	void onEmpty(CardSlotHolder csh, ArrayList<CardSlot> cs2remove);
	
	/**
	 * Called after a move or undo with the sphere slots whose free power changed, for redrawing;
	 * the list may be empty.
	 */
	void onAffectedCardSlots(CardSlotHolder csh, ArrayList<CardSlot> affectedcs);
	
	/**
	 * Used in the time when back move returns from {@code CardSlotHolder}s to {@code Sphere}s
	 * @param csh
	 * @param cs
	 */
	void onBackMoveCardSlot(CardSlotHolder csh, CardSlot cs);

}
