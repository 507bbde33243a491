package com.privivio.brickspidersolitaire.view;

/**
 * Spacing constants in scene units. SphereHolderView uses OFFSET_LEFT_HOLDER as the x position and
 * adds BETWEEN_SPHERES_HOLDER to each sphere height when stacking spheres.
 */
public final class OffsetHolder{
	
	/**
	 * <br><b>SUMMARY:</b>
	 * <p> distance between sphere selector and first card in column
	 */
	public static final int BETWEEN_SPHERES_AND_CARDS = 10;
	
	/**
	 * <br><b>SUMMARY:</b>
	 * <p> offset from left side of screen to sphere selectors
	 */
	public static final int OFFSET_LEFT_HOLDER = 4;
	
	/**
	 * <br><b>SUMMARY:</b>
	 * <p> distance between last card column and screen (just right)
	 */
	public static final int OFFSET_RIGHT_HOLDER = 4;

	/**
	 * <br><b>SUMMARY:</b>
	 * <p> distance between sphere selectors
	 */
	public static final int BETWEEN_SPHERES_HOLDER = 4;
	
	/**
	 * <br><b>SUMMARY:</b>
	 * <p> distance between each card hold
	 */
	public static final int BETWEEN_CARDSLOTHOLDERS = 4;
	
	/**
	 * <br><b>SUMMARY:</b>
	 * <p> vertical offset for cards inside holder
	 */
	public static final int OFFSET_CARDS_VERT = 2;
	
	/**
	 * <br><b>SUMMARY:</b>
	 * <p> horizontal offset for cards inside holder
	 */
	public static final int OFFSET_CARDS_HORZ = 2;
	
}
