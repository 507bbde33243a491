/*
 * Sets up and runs a card game on a shared model. fillModel places start points, orders each
 * sphere's slots breadth-first outward from them, deals shuffled cards into that order, and then
 * frees the slots beside the start points. A dealt slot whose free power reaches zero may go onto
 * a holder that tryMove accepts, and reorganizeAvailableGo rebuilds the model's map of such moves
 * after every change. move and lastGoReturn update sphere slots, holder stacks and the undo stack
 * together, then inform the registered listeners. initModel must run before fillModel, which reads
 * the sizes it sets.
 */
package com.privivio.spherespyder.controller;

import com.privivio.spherespyder.model.AvailableGo;
import com.privivio.spherespyder.model.Card;
import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;
import com.privivio.spherespyder.model.Cards;
import com.privivio.spherespyder.model.FreePowerContainer;
import com.privivio.spherespyder.model.Point;
import com.privivio.spherespyder.model.RecentMove;
import com.privivio.spherespyder.model.Sphere;
import com.privivio.spherespyder.model.SphereSpyderModel;
import com.privivio.brickspidersolitaire.utils.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

public class Controller {
	final SphereSpyderModel model;
	/**
	 * May be null, in which case fillModel lays out the start points itself.
	 */
	final IStartpointProvider startPointsProvider;
	
	/**
	 * Listeners are called in the order they were added; a callback must not add or remove
	 * listeners, since the notify loops iterate these lists directly.
	 */
	private List<OnCardSlotHolderChangedListener> changingCardSlotHolderListeners =
	                    new LinkedList<OnCardSlotHolderChangedListener>();
	private List<OnGameChangedListener> changingGameHolderListeners = 
	        new LinkedList<OnGameChangedListener>();
	
	public Controller(SphereSpyderModel model, IStartpointProvider startPointsProvider) {
		this.model = model;
		this.startPointsProvider = startPointsProvider;
	}
	
	public Controller(SphereSpyderModel model) {
		this(model, null);
	}
	
	public void addChangingListener(OnCardSlotHolderChangedListener listener) {
		changingCardSlotHolderListeners.add(listener);
	}
	
	public void removeChangingListener(OnCardSlotHolderChangedListener listener) {
	    changingCardSlotHolderListeners.remove(listener);
	}
	
	public void addGameChangingListener(OnGameChangedListener listener) {
	    changingGameHolderListeners.add(listener);
    }
    
	public void removeGameChangingListener(OnGameChangedListener listener) {
        changingGameHolderListeners.remove(listener);
    }
	
	protected void notifyChangingCardSlotHolderListeners(CardSlotHolder csh, CardSlot cs) {
	    for (OnCardSlotHolderChangedListener listener: changingCardSlotHolderListeners) {
            listener.onChanged(csh, cs);
        }
	}
	
	protected void notifyEmptyCardSlotHolderListeners(CardSlotHolder csh, ArrayList<CardSlot> cs2remove) {
        for (OnCardSlotHolderChangedListener listener: changingCardSlotHolderListeners) {
            listener.onEmpty(csh, cs2remove);
        }
    }
	
	protected void notifyGameOverGameHolderListeners() {
        for (OnGameChangedListener listener: changingGameHolderListeners) {
            listener.onGameOver();
        }
    }
	
	private void notifyWinGameHolderListeners() {
        for (OnGameChangedListener listener: changingGameHolderListeners) {
            listener.onGameWin();
        }
    }
	protected void notifyAffectedCardSlotHolderListeners(CardSlotHolder csh, ArrayList<CardSlot> affectedcs) {
        for (OnCardSlotHolderChangedListener listener: changingCardSlotHolderListeners) {
            listener.onAffectedCardSlots(csh, affectedcs);
        }
    }
	
	protected void notifyChangingBackMoveListeners(CardSlotHolder csh, CardSlot cs) {
	    for (OnCardSlotHolderChangedListener listener: changingCardSlotHolderListeners) {
            listener.onBackMoveCardSlot(csh, cs);
        }
	}
	
	/**
	 * Copies the game dimensions into the model and lets the model build its containers, which
	 * fillModel then populates.
	 */
	public void initModel(int spheres, int rows, int columns, int packs, int suits,
			int startpointscount) throws Exception
	{
		this.model.setSpheresCount(spheres);
		this.model.setRows(rows);
		this.model.setNumberineachrow(columns);
		this.model.setPacks(packs);
		this.model.setSuitsCount(suits);
		this.model.setStartPointsCount(startpointscount);
		this.model.initModel();
	}
	
	/**
	 * Fills cellslots, cardslotholders, spheres, cards
	 * @throws Exception
	 */
	public void fillModel() throws Exception {
		// fillModel appends to the model's holders, start points and sphere array, so it expects
		// them fresh from initModel and is meant to run once per game.
		int numberineachrow = this.model.getColumns();
		int startpointscount = this.model.getStartpointsCount();
		int rows = this.model.getRows();
		int suitscount = this.model.getSuitsCount();
		int packs = this.model.getPacks();
		final HashMap<Integer,Point> startpoints = this.model.getStartpoints();
		final ArrayList<Integer> startPointsCountArray = model.getStartpointsCountArray();
		if (null != startPointsProvider) {
			startPointsProvider.fill(startpoints, startPointsCountArray, numberineachrow, rows, packs, startpointscount);
		} else {
			// The default layout gives each sphere two start points; spheres index into this list
			// by number.
			startPointsCountArray.add(2);
			startPointsCountArray.add(2);
			startPointsCountArray.add(2);
			// Start points are spread evenly across the central row, half a step in from the left:
			// with 10 columns and 3 points, step = (int)(3.33 + 0.5) = 3 and offset_step = 1, so
			// with 5 rows (centralrow 3) the offsets are 21, 24 and 27.
			int step = (int) ((double)numberineachrow / startpointscount + 0.5); 
			int offset_step = step/2;
			int centralrow = (int) (rows / 2.0 + 0.5);
			int centralcolumn = (int) (numberineachrow / 2.0 + 0.5);
			if (startpointscount == 1) {
				// A single start point sits at the rounded centre: 5 rows and 10 columns give (3 -
				// 1) * 10 + 5 = 25.
				int j = (centralrow - 1) * numberineachrow + centralcolumn;
				startpoints.put(j, new Point(j, numberineachrow));
			} else for (int i = 0, stepi = offset_step; i < startpointscount; i++) {
				int j = (centralrow - 1) * numberineachrow + stepi;
				startpoints.put(Integer.valueOf(j), new Point(j, numberineachrow));
				stepi = stepi + step;
			}
		}
		final ArrayList<CardSlotHolder> holders = this.model.getHolders();
		final int holdersCount = this.model.getCardSlotHolderCount(); 
		for (int i = 0; i < holdersCount; i++) {
			holders.add(new CardSlotHolder(i));
		}
		// create spheres
		ArrayList<Sphere> spheresarray = new ArrayList<Sphere>();
		
		int spherescount = this.model.getSpheresCount();
		Sphere[] gameSpheres = this.model.getGameSpheres();
		for (int i = 0; i < spherescount; i++) {
			Sphere s = new Sphere(i);
			gameSpheres[i] = s;
			spheresarray.add(s);
			s.setNumberineachrow(numberineachrow);
			s.setRows(rows);
			s.setStartPoints(startpoints, startPointsCountArray.get(i));
			s.init();
			fill(s);
		}
		
		// get cards
		HashMap<Integer,Integer> suits1 = new HashMap<Integer, Integer>();
		// Each pack is split into four suit parts; these entries map part index to the suit it
		// holds, so fewer suits repeat the same suit across parts. Any other suit count leaves the
		// map empty.
		if (suitscount == 1) {
			suits1.put(0,0);
			suits1.put(1,0);
			suits1.put(2,0);
			suits1.put(3,0);
		} else if (suitscount == 2) {
			suits1.put(0,0);
			suits1.put(1,3);
			suits1.put(2,0);
			suits1.put(3,3);
		} else if (suitscount == 4) {
			suits1.put(0,0);
			suits1.put(1,2);
			suits1.put(2,3);
			suits1.put(3,1);
		}
		ArrayList<ArrayList<Queue<Card>>> packsHolder = new ArrayList<ArrayList<Queue<Card>>>();
		for (int i = 0; i < packs; i++) {
			final ArrayList<Queue<Card>> packHolder = new ArrayList<Queue<Card>>();
			packsHolder.add(packHolder);
			for (int j = 0; j < suits1.size(); j++) {
				final Queue<Card> cardsQueue = new LinkedList<Card>();
				packHolder.add(cardsQueue);
				final Integer suit = suits1.get(j);
				// Each part holds one full run of Cards.totalCards cards, numbered from highest to
				// lowest.
				for (int k = Cards.totalCards - 1; k >= 0; k--) {
					cardsQueue.add(new Card(suit,k));
				}
			}
		}
		// shake deck
		int totalCardSlots = packs * 52;
		int cardsDealt = 0;
		// Each pass draws one card from a random part of a random pack and places it at the next
		// offset of a random sphere. Exhausted packs, parts and spheres are dropped from their
		// lists, and the loop retries without dealing.
		for (;;) {
			// generate pack
			final int packCount = packsHolder.size();
			int packNumber;
			if (1 == packCount) {
				packNumber = 0;
			} else {
				packNumber = Random.random(packCount);
			}
			final ArrayList<Queue<Card>> packParts = packsHolder.get(packNumber);
			final int packPartsSize = packParts.size(); 
			if (packPartsSize == 0) {
				packsHolder.remove(packNumber);
				continue;
			}
			int packPartNumber;
			if (1 == packPartsSize) {
				packPartNumber = 0;
			} else {
				packPartNumber = Random.random(packPartsSize);
			}
			Queue<Card> cardspart = null;
			try {
				cardspart = packParts.get(packPartNumber);
			} catch (Exception e) { }
			if (cardspart.size() > 0) {
				// shake
				int spheressize = spheresarray.size();
				int spheresnumber;
				if (spheressize == 1) {
					spheresnumber = 0;
				} else {
					try {
						spheresnumber = Random.random(spheressize);
					} catch (Exception e) {
						throw e;
					}
				}
				Sphere sphere = spheresarray.get(spheresnumber);
				// -1 means the sphere has no offsets left, so it leaves the candidate list for
				// good.
				int offset = requestfill(sphere);
				if (offset == -1) {
					spheresarray.remove(spheresnumber);
					continue;
				}
				Card card = cardspart.poll();
				CardSlot cs = new CardSlot(card);
				Point p = new Point(offset, numberineachrow);
				cs.setPoint(p);
				boolean assign;
				try {
					assign = assign(sphere,cs);
				} catch (Exception e) {
					throw e;
				}
				// Offsets come from a set, so a slot is never handed out twice; an occupied slot
				// here aborts the whole fill.
				if (assign == false) {
					throw new Exception("Unable to assign cardslot to sphere");
				}
				// Every dealt slot starts one step more blocked; decreaseFree later lowers it for
				// slots beside an empty place.
				cs.increaseFreePower();
				if (++cardsDealt >= totalCardSlots) break;
			} else {
				try {
					packParts.remove(packPartNumber);
				} catch (Exception e) {
					throw e;
				}
			}
		}
		// free the cardslots next to the start points
		Sphere[] spheres = this.model.getGameSpheres();
		for (int i = 0; i < spherescount; i++) {
			final Sphere sphere = spheres[i];
			HashMap<Integer,Point> sps = sphere.getStartpoints();
			for (Integer index: sps.keySet()) {
				Point point = sps.get(index);
				decreaseFree(point, sphere);
			}
		}
	}
	
	/**
	 * Fills a shape for one sphere starting from startpoint FIFO method.
	 * Creates fills for sphere s
	 * @param s
	 */
	private void fill(Sphere s) {
		// Insertion order of this set is the breadth-first order in which offsets are discovered,
		// and it becomes the dealing order.
		LinkedHashSet<Integer> fills = s.getFills(); // FIFO
		// queue startpoints
		HashMap<Integer,Point> startpoints = s.getStartpoints();
		ArrayList<Point> sps = new ArrayList<Point>();
		for (Integer key: startpoints.keySet()) {
			final Point startpoint = startpoints.get(key);
			sps.add(startpoint);
		}
		// two dimensional queue
		final Queue<ArrayList<Point>> queue = new LinkedList<ArrayList<Point>>();
		queue.add(sps);
		// Breadth-first search: each queue entry is one ring of points, and expanding it yields
		// the next ring. Only newly accepted points are returned, so the search stops once no
		// unvisited in-range offset remains.
		while (queue.size() > 0) {
			final ArrayList<Point> dqelem = queue.poll();
			for (int index = 0; index < dqelem.size(); index++) {
				final ArrayList<Point> r = fill(s, dqelem.get(index), 0);
				queue.add(r);
			}
		}
		// requestfill consumes this copy, leaving fills intact.
		LinkedList<Integer> filledQueue = new LinkedList<Integer>(fills);
		s.setFilledQueue(filledQueue);
	}
	
	/**
	 * Hands out offsets nearest the start points first, or -1 once the queue is empty.
	 */
	private int requestfill(final Sphere s) {
		final Queue<Integer> filledQueue = s.getFilledQueue();
		int r = -1;
		if (filledQueue.size() > 0) {
			r = filledQueue.poll();
		}
		return r;
	}
	
	/**
	 * Tries the four orthogonal neighbours in the order left, right, top, bottom; subfill records
	 * each accepted one in the sphere's fills.
	 */
	private ArrayList<Point> fill(Sphere s, Point point, int depth) {
		int numberineachrow = this.model.getNumberineachrow();
		
		ArrayList<Point> pts = new ArrayList<Point>();
		Point p_left = new Point(point.getRow(), point.getColumn() - 1, numberineachrow);
		if (subfill(s, p_left, depth + 1)) {
			pts.add(p_left);
		}
		Point p_right = new Point(point.getRow(), point.getColumn() + 1, numberineachrow);
		if (subfill(s, p_right, depth + 1)) {
			pts.add(p_right);
		}
		Point p_top = new Point(point.getRow() - 1, point.getColumn(), numberineachrow);
		if (subfill(s, p_top, depth + 1)) {
			pts.add(p_top);
        }
		Point p_bottom = new Point(point.getRow() + 1, point.getColumn(), numberineachrow);
		if (subfill(s, p_bottom, depth + 1)) {
            pts.add(p_bottom);
        }
		return pts;
	}
	
	/**
	 * Accepts an offset only if it is not a start point, not already filled and inside [0,
	 * totalcardslots); accepted offsets are added to fills at once, which is what ends the search.
	 */
	private boolean subfill(Sphere s, Point point, int depth) {
		HashMap<Integer,Point> startpoints = s.getStartpoints();
		LinkedHashSet<Integer> fills = s.getFills();
		int totalcardslots = s.getTotalcardslots();
		boolean result;
		if (!startpoints.containsKey(point.getOffset()) && // check root point 
			(!fills.contains(point.getOffset()) && // check that the same offset has not been added
			 point.getOffset() >= 0 &&
			 point.getOffset() < totalcardslots)) {
			fills.add(point.getOffset());
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * The parent is set even when the slot turns out to be occupied and false is returned.
	 */
	private boolean assign(Sphere sphere, CardSlot cs) {
		CardSlot[] slots = sphere.getSlots();
		cs.setParent(sphere);
		Point p = cs.getPoint();
		int offset = p.getOffset();
		boolean result;
		if (slots[offset] != null) {
			result = false;
		} else {
			slots[offset] = cs;
			result = true;
		}
		return result;
	}
	
	/**
	 * Called for a point that has just become empty. Right and left neighbours count only inside
	 * the same row; top and bottom are always tried, and offsets outside the sphere are skipped.
	 * Each occupied neighbour loses one unit of free power and is recorded in the model's
	 * free-power set. The returned list lets listeners repaint the affected slots.
	 */
	private ArrayList<CardSlot> decreaseFree(Point point, Sphere sphere) {
		int numberineachrow = this.model.getNumberineachrow();
		CardSlot[] css = sphere.getSlots();
		Point p_left = new Point(point.getRow(), point.getColumn() - 1, numberineachrow);
		Point p_right = new Point(point.getRow(), point.getColumn() + 1, numberineachrow);
		Point p_top = new Point(point.getRow() - 1, point.getColumn(), numberineachrow);
		Point p_bottom = new Point(point.getRow() + 1, point.getColumn(), numberineachrow);
        ArrayList<Point> points2free = new ArrayList<Point>();
        ArrayList<CardSlot> affectedcs = new ArrayList<CardSlot>();
        if (point.getColumn() + 1 <= (numberineachrow-1)) {
        	points2free.add(p_right);
        }
        if (point.getColumn() - 1 >= 0) {
        	points2free.add(p_left);
        }
        points2free.add(p_top);
        points2free.add(p_bottom);
        HashSet<FreePowerContainer> freepower = this.model.getWithFreePower();
        int totalcardslots = sphere.getTotalcardslots();
        for (Point point1 : points2free) {
        	if ((point1.getOffset() < 0) || (point1.getOffset() >= totalcardslots)) {
        		continue;
        	}
        	CardSlot cs = css[point1.getOffset()];
        	if (cs != null) {
        		cs.decreaseFreePower();
        		affectedcs.add(cs);
        		freepower.add(new FreePowerContainer(sphere.getNumber(), cs));
        	}
        }
        this.reorganizeAvailableGo();
        return affectedcs;
    }
	
	/**
	 * Undo counterpart of decreaseFree, called after the slot at point has been filled again.
	 * Neighbours are checked within the same bounds, but a neighbour is blocked again only when it
	 * has no other empty neighbour.
	 */
	private ArrayList<CardSlot> increaseFree(Point point, Sphere sphere) {
		ArrayList<CardSlot> affectedcs = new ArrayList<CardSlot>();
		int numberineachrow = this.model.getNumberineachrow(); 
		CardSlot[] css = sphere.getSlots();
		Point p_left = new Point(point.getRow(), point.getColumn() - 1, numberineachrow);
		Point p_right = new Point(point.getRow(), point.getColumn() + 1, numberineachrow);
		Point p_top = new Point(point.getRow() - 1, point.getColumn(), numberineachrow);
		Point p_bottom = new Point(point.getRow() + 1, point.getColumn(), numberineachrow);
		ArrayList<Point> points2increase = new ArrayList<Point>();
		
        if (point.getColumn() + 1 <= (numberineachrow-1)) {
        	points2increase.add(p_right);
        }
        if (point.getColumn() - 1 >= 0) {
        	points2increase.add(p_left);
        }
        points2increase.add(p_top);
        points2increase.add(p_bottom);

        HashSet<FreePowerContainer> freepower = this.model.getWithFreePower();
        int totalcardslots = sphere.getTotalcardslots();
        
        for (Point point1 : points2increase) {
        	if ((point1.getOffset() < 0) || (point1.getOffset() >= totalcardslots)) {
        		continue;
        	}
        	CardSlot cs = css[point1.getOffset()];
        	if (cs != null) {
        		// only cardslots without any other empty neighbour get blocked again
        		if (!checkNearestPoints(point1, point, numberineachrow, totalcardslots, css))
        		{
        			cs.increaseFreePower();
        			affectedcs.add(cs);
        			freepower.remove(new FreePowerContainer(sphere.getNumber(), cs));
        		}
        	}
        }
        this.reorganizeAvailableGo();
        return affectedcs;
	}
    
    /**
     * Checks if there are nearest empty CardSlots
     * @param point - where to check
     * @param initialpoint
     * @param numberineachrow
     * @param totalcardslots
     * @param css
     * @return true - if there is at least one empty near point for {@code point}
     */
    private boolean checkNearestPoints(Point point, Point initialpoint, int numberineachrow, int totalcardslots, CardSlot[] css) {
    	boolean result;
    	Point p_left = new Point(point.getRow(), point.getColumn() - 1, numberineachrow);
		Point p_right = new Point(point.getRow(), point.getColumn() + 1, numberineachrow);
		Point p_top = new Point(point.getRow() - 1, point.getColumn(), numberineachrow);
		Point p_bottom = new Point(point.getRow() + 1, point.getColumn(), numberineachrow);
		ArrayList<Point> points2increase = new ArrayList<Point>();
    	points2increase.add(point);		
        if (point.getColumn() + 1 <= (numberineachrow-1)) {
        	points2increase.add(p_right);
        }
        if (point.getColumn() - 1 >= 0) {
        	points2increase.add(p_left);
        }
        points2increase.add(p_top);
        points2increase.add(p_bottom);
        
        for (Point point1 : points2increase) {
        	// The initial point has just been refilled by the caller, so it must not count as an
        	// empty neighbour.
        	if (point1.equals(initialpoint)) {
        		continue;
        	}
        	if ((point1.getOffset() < 0) || (point1.getOffset() >= totalcardslots)) {
        		continue;
        	}
        	CardSlot cs = css[point1.getOffset()];
        	if (cs == null) {
        		result = true;
        		return result;
        	}
        }

        result = false;
        return result;
    }
	
	/**
	 * This function checks of cardslot cs can be moved to cardslotholder csh.
	 * When suits and values meets the condition it can be moved
	 * @param cs is the CardSlot to be moved. A subject
	 * @param csh is cardslotholder - where to move. An object
	 * @return true when the moving is allowed, false otherwise
	 */
	public boolean tryMove(CardSlot cs, CardSlotHolder csh) {
		// Example: on a top card numbered 7 of the same suit, only number 6 is accepted (6 - 7 =
		// -1). An empty holder accepts only a card whose value equals 0x1000.
		boolean result;
		CardSlot cson = csh.getPeek(); // cardslotholder's top
		if (cson == null) {
			// when csh is empty
			if (cs.getCard().getCardValue() == 0x1000) {
				result = true;
			}
			else {
				result = false;
			}
		} else {
			// when csh is not empty
			Card c = cs.getCard();
			Card con = cson.getCard();
			if (con.getSuit() == c.getSuit()) {
				if (c.getCardNumber() - con.getCardNumber() == -1) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds the move map from scratch by scanning all sphere slots for free power zero, rather
	 * than reading the model's free-power set.
	 */
	private void reorganizeAvailableGo() {
	    // refresh list passable and founded subjects(with free power == 0) with bank
	    HashMap<Integer, AvailableGo> availableGo = model.getAvailableGo();
	    availableGo.clear();
	    // fill freepower
	    HashSet<FreePowerContainer> freepower = new HashSet<FreePowerContainer>();
	    ArrayList<CardSlotHolder> cshs = model.getHolders();
	    Sphere[] gameSpheres = model.getGameSpheres();
	    for (Sphere sphere : gameSpheres) {
	        CardSlot[] sphereSlots = sphere.getSlots();
	        for (CardSlot cs : sphereSlots) {
	            if (cs == null) continue;
	            if (cs.getFreePower() == 0) {
	                freepower.add(new FreePowerContainer(sphere.getNumber(), cs));
	            }
	        }
	    }
	    for (FreePowerContainer fpc: freepower) {
	        boolean isAllFalse = true;
	        CardSlot cs = fpc.getCs();
            for (CardSlotHolder cardSlotHolder: cshs) {
	            boolean tryMove = this.tryMove(cs, cardSlotHolder);
	            if (tryMove) {
	                AvailableGo ag = new AvailableGo(fpc.getSphereNumber(), cs);
	                // Entries are keyed by AvailableGo.hashCode(), so objects with equal hashes
	                // share one entry and collect the numbers of every holder that accepts the
	                // slot.
	                int hash = ag.hashCode();
                    if (availableGo.containsKey(hash)) {
                        ag = availableGo.get(hash);
                    } else {
                        availableGo.put(hash, ag);
                    }
                    ArrayList<Integer> ai = ag.getCshIndeces();
                    ai.add(cardSlotHolder.getNumber());
                    isAllFalse = false;
                }
            }
	        // A slot that no holder accepts has its entry dropped.
	        if (isAllFalse) {
	            availableGo.remove(new AvailableGo(fpc.getSphereNumber(), cs).hashCode());
	        }
	    }
	}
	
	/**
	 * Moves cs to csh
	 * @param cs
	 * @param csh
	 * @return
	 */
	public boolean move(CardSlot cs, CardSlotHolder csh) {
		boolean result;
		// Order matters here. The card is pushed onto the holder and its sphere slot is cleared
		// before decreaseFree, so the move map that decreaseFree rebuilds sees the new holder top
		// and no longer counts the moved card.
		if (tryMove(cs, csh)) {
			// make movement
		    model.incrementMoves();
			Sphere sphere = cs.getParent();
			CardSlot[] slots = sphere.getSlots();
			csh.addCardSlot(cs);
			// add to recentmoves
			Stack<RecentMove> recentMoves = model.getRecentMoves();
	        recentMoves.add(new RecentMove(csh.getNumber(), cs));
	        // remove cardslot
			Point point = cs.getPoint();
			slots[point.getOffset()] = null;
			ArrayList<CardSlot> affectedcs = decreaseFree(point, sphere);
			notifyAffectedCardSlotHolderListeners(csh, affectedcs);
			
			// check if filled full 13 cards
			Card card = cs.getCard();
			// A card value of 1 completes the holder: its stack is emptied and the undo history is
			// cleared, so lastGoReturn cannot pop from an emptied holder. The move map is then
			// rebuilt because an empty holder accepts different cards.
			if (card.getCardValue() == 1) {
				// flush stack
				Stack<CardSlot> holder = csh.getHolder();
				ArrayList<CardSlot> cs2remove = new ArrayList<CardSlot>();
				cs2remove.addAll(holder);
				holder.clear();
				// flush recent moves
				recentMoves.clear();
				notifyEmptyCardSlotHolderListeners(csh, cs2remove);
				reorganizeAvailableGo();
            }
			notifyChangingCardSlotHolderListeners(csh, cs);
			// A win is checked first; the game is over only when cards remain but the rebuilt move
			// map is empty.
			if (!model.getAvailableCardSlotsInAllSpheres()) {
			    notifyWinGameHolderListeners();
			} else if (model.getAvailableGoCount() == 0) {
	            notifyGameOverGameHolderListeners();
            }
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Performs last movement returns.
	 * Using recentMoves stack
	 * @return
	 */
	public boolean lastGoReturn() {
	    boolean result;
	    if (!model.getRecentMovesEmpty()) {
	        model.incrementMoves();
	        // normalize model
	        Stack<RecentMove> recentMoves = model.getRecentMoves();
	        RecentMove rm = recentMoves.pop();
	        CardSlot cs = rm.getCs();
	        int chindex = rm.getCardHolderIndex();
	        ArrayList<CardSlotHolder> cshal = model.getHolders();
	        CardSlotHolder csh = cshal.get(chindex);
	        // The move history is cleared whenever a holder is flushed, so the holder's top is
	        // still the card recorded in this move.
	        csh.getPop();
	        Sphere sphere = cs.getParent();
	        CardSlot[] slots = sphere.getSlots();
	        Point point = cs.getPoint();
	        slots[point.getOffset()] = cs;
	        ArrayList<CardSlot> affectedcs = increaseFree(point, sphere); // schedule affected Cardslots for repaint
	        notifyAffectedCardSlotHolderListeners(csh, affectedcs);
	        // notify listeners
	        notifyChangingBackMoveListeners(csh, cs);
            notifyChangingCardSlotHolderListeners(csh, cs);
	        result = true;
	    } else {
	        result = false;
	    }
	    return result;
	}
	
}
