/*
 * Holds a game's configuration and state. The defaults are 3 spheres of 6 rows by 9 columns, 3
 * packs, 1 suit and 2 start points per sphere. Counts are set first; initModel then allocates the
 * start-point map, the sphere array sized from spherescount and the holder list. The move stack,
 * available moves and free-power set are created with the object, not in initModel. Getters return
 * the live collections, so callers change model state directly. getAvailableCardSlotsInAllSpheres
 * reports whether any sphere still has a non-null slot.
 */
package com.privivio.spherespyder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

public class SphereSpyderModel {

	/**
	 * One full pack: 52 cards in 4 suits.
	 */
	public final static int TOTAL_CARDS_IN_PACK = 52;
	public final static int TOTAL_SUITS_IN_PACK = 4;
	private int centralrow;
	Sphere[] gameSpheres;
	private HashMap<Integer, Point> startpoints;// contains startpoints independent of sphere
	private ArrayList<Integer> alstartpointscnt = new ArrayList<Integer>(); 
	private ArrayList<CardSlotHolder> holders = null;
	/**
	 * Defaults to 4; initModel only creates an empty list, so this count does not fill it.
	 */
	private int cardSlotHolderCount = 4; // number of card holders
	private boolean showCover = true;
	private HashSet<FreePowerContainer> freecardslots = new HashSet<FreePowerContainer>();
	private HashMap<Integer, AvailableGo> availablego = new HashMap<Integer, AvailableGo>();
	private Stack<RecentMove> recentMoves=new Stack<RecentMove>();
	private int totalMoves = 0;
	private int spherescount = 3;
	private int rows = 6; // points in each column - numberineachcolumn
	private int packs = 3;
	private int suitscount = 1;
	private int numberineachrow = 9; //points in each row, columns - numberineachrow
	private int startpointscount=2; // number of 'prefilled' slots in each sphere - if there are no prefilled cards this is number of cards already put on the board
	/**
	 * Computed once at construction from the default rows and width, 6*9 = 54; later setRows or
	 * setNumberineachrow calls leave it unchanged.
	 */
	private final int maximum_offset = rows*numberineachrow;
	
	
	public Sphere[] getGameSpheres() {
		return gameSpheres;
	}
	public int getNumberineachrow() {
		return numberineachrow;
	}
	
	public int getColumns() {
		return numberineachrow;
	}
	public int getRows() {
		return rows;
	}
	public int getPacks() {
		return packs;
	}

	public int getSpheresCount() {
		return spherescount;
	}

	public int getStartpointsCount() {
		return startpointscount;
	}
	public int getSuitsCount() {
		return suitscount;
	}
	
	
	public void setNumberineachrow(int numberineachrow) {
		this.numberineachrow = numberineachrow;
	}
	public void setPacks(int packs) {
		this.packs = packs;
	}
	public void setRows(int rows) {
		this.rows = rows;
	}
	public boolean isShowCover() {
		return showCover;
	}
	public void setShowCover(boolean showCover) {
		this.showCover = showCover;
	}
	
	public void setSpheresCount(int spheres) {
		this.spherescount = spheres;
	}

	public void setStartPointsCount(int startpointsnumber) {
		this.startpointscount = startpointsnumber;
	}
	public void setSuitsCount(int suitsCount) {
		this.suitscount=suitsCount	;
	}

	public HashMap<Integer, Point> getStartpoints() {
		return this.startpoints;
	}
	
	/**
	 * Any entries of gameSpheres start out null, and calling initModel again throws away all
	 * spheres, holders and start points.
	 */
	public void initModel() throws Exception {
		startpoints = new HashMap<Integer, Point>();
		gameSpheres = new Sphere[this.spherescount];
		holders = new ArrayList<CardSlotHolder>();
	}

	public ArrayList<Integer> getStartpointsCountArray() {
		return this.alstartpointscnt;
	}

	public int getCardSlotHolderCount() {
		return this.cardSlotHolderCount;
	}
	public void setCardSlotHolderCount(int cardSlotHolderCount) {
		this.cardSlotHolderCount=cardSlotHolderCount;
		
	}

	public ArrayList<CardSlotHolder> getHolders() {
		return this.holders;
	}
	
	public HashSet<FreePowerContainer> getWithFreePower() {
		return this.freecardslots;
	}
	public HashMap<Integer, AvailableGo> getAvailableGo() {
		return this.availablego;
	}
	/**
	 * Equals the number of distinct keys in availablego.
	 */
	public int getAvailableGoCount() {
		return this.availablego.size();
	}
	public Stack<RecentMove> getRecentMoves() {
		return this.recentMoves;
	}
	public boolean getRecentMovesEmpty() {
		return this.recentMoves.isEmpty();
	}
	
	/**
	 * The move count only increases; no method here resets it.
	 */
	public void incrementMoves() {
		totalMoves++;
	}
	
	public int getTotalMoves() {
		return totalMoves;
	}
	
	//check whether there are cslots on board under given conditions
	public boolean getAvailableCardSlotsInAllSpheres() {
		// Returns on the first non-null slot; null counts as empty. A null sphere entry, a sphere
		// not yet init-ed, or a call before initModel throws NullPointerException.
		for (Sphere sphere : this.gameSpheres) {
			CardSlot[] slots = sphere.getSlots();
			for (CardSlot cs : slots) {
				if (cs!=null) {
					return true;
				}
			}
		}
		return false;
	}

	
	
}
