/*
 * Float timing values for card animations. Each ANIMATION_ duration is paired with a DELAY_ step
 * where one exists, and DELAY is a general delay.
 */
package com.privivio.brickspidersolitaire;

public class Constants
{	
	public static final float DELAY = 20;
	
	public static final float ANIMATION_OPENCARD = 150;
	public static final float DELAY_OPENCARD = 10;
	
	public static final float ANIMATION_REMOVECARDS = 500;
	public static final float DELAY_REMOVECARDS = 25;
	
	public static final float ANIMATION_SHOWAVAILABLEGO = 3000;
	public static final float DELAY_SHOWAVAILABLEGO = 300;	
	
	public static final float ANIMATION_AUTOMOVE = 500;
	public static final float ANIMATION_AUTOHOMEMOVE = 500;
	
	public static final float ANIMATION_BIRDFLY = 4000;
	public static final float DELAY_BIRDFLY = 50;
}
