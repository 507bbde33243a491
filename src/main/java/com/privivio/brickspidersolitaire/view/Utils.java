/*
 * Holds a static helper that makes a mask sprite blink by switching its tint on elapsed seconds.
 */
package com.privivio.brickspidersolitaire.view;

import org.anddev.andengine.entity.sprite.Sprite;

public class Utils {
	
	/*
	 * Available card mask blinking
	 */
	public static void animateAvailableGo(final Sprite mask, float r, float g, float b, float pSecondsElapsed) {
		final int MASK_CARDS_GO_ANIMATE_INTERVAL = 2;
		
		float timer = pSecondsElapsed;
		// The cast cuts the time to whole seconds. Even seconds use the given color and odd
		// seconds use white, so 3.7 gives 3, which is white.
		if(((int)timer % MASK_CARDS_GO_ANIMATE_INTERVAL)==0)	{
			mask.setColor(r, g, b, 1);
		} else {
			mask.setColor(1, 1, 1, 1);
		}
	}
	
}
