/*
 * Lets a caller set an object's alpha through one method, setAlpha.
 */
package com.privivio.brickspidersolitaire.view;

public interface IAnimationAvailableMove {
	void setAlpha(float alpha);
}
