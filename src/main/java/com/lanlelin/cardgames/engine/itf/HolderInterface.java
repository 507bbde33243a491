package com.lanlelin.cardgames.engine.itf;

import com.lanlelin.cardgames.engine.view.HolderOrientationType;

/**
 * A pile of card slots at a place on the field; each next slot is offset by getOffsetOrientation
 * ({dx, dy}).
 */
public interface HolderInterface {
	int getX();

	int getY();

	float getWidth();

	float getHeight();

	int getKey();

	Iterable<CardSlotInterface> getCardSlots();

	CardSlotInterface getTop();

	HolderOrientationType getOrientation();

	int[] getOffsetOrientation();
}
