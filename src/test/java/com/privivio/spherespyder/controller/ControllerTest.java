/*
 * Checks the SphereSpyderModel rules through a Controller built as the game screen builds it. The
 * deal method creates the model and controller for a field, suit count and complexity, and records
 * win and game-over events in heard. The boardOf and stack helpers then replace the board with
 * chosen cards and fill a holder, so a test can reach an exact position. The tests cover the dealt
 * layouts, which cards a holder accepts, undo, a completed holder and the two ways a game ends.
 */
package com.privivio.spherespyder.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privivio.brickspidersolitaire.game.GameModelsHolder;
import com.privivio.brickspidersolitaire.game.IGameModel;
import com.privivio.spherespyder.model.AvailableGo;
import com.privivio.spherespyder.model.Card;
import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;
import com.privivio.spherespyder.model.Point;
import com.privivio.spherespyder.model.Sphere;
import com.privivio.spherespyder.model.SphereSpyderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The model's rules, on games dealt the way the game screen deals them. */
public class ControllerTest {
    /**
     * Ranks are indices with TWO = 0 and ACE = 12. A holder is built down from ACE: ACE, KING, and
     * so on to TWO.
     */
    static final int ACE = 12, KING = 11, FIVE = 3, THREE = 1, TWO = 0;

    SphereSpyderModel model;
    Controller controller;
    /**
     * Filled by the listener that deal registers. Each test has its own instance.
     */
    final ArrayList<String> heard = new ArrayList<String>();

    /** Deals as GameActivity.initGame does for the given settings. */
    void deal(int field, int suits, int complexity) throws Exception {
        IGameModel game = GameModelsHolder.getGameModel((long) field);
        model = new SphereSpyderModel();
        // The holder count depends on field, suits and complexity. The tests expect 4 or 5 at
        // complexity 1 and 6 for field 0, one suit, complexity 0.
        model.setCardSlotHolderCount(GameModelsHolder.getGameModelCardSlotHolders(field, suits, complexity));
        controller = new Controller(model, new StartpointProviderHolder());
        controller.initModel(game.getSpheres(), game.getRows(), game.getColumns(), game.getPacks(), suits,
                game.getStartpointscount());
        controller.fillModel();
        // Registered after fillModel, so events raised while dealing are not recorded.
        controller.addGameChangingListener(new OnGameChangedListener() {
            public void onGameWin() { heard.add("win"); }
            public void onGameOver() { heard.add("over"); }
        });
    }

    /** Deals until the board offers a move, and returns one. */
    AvailableGo dealWithMove() throws Exception {
        // Tries up to 100 deals of field 0, one suit, complexity 0. It returns the first offered
        // move, or throws AssertionError if none of them offered one.
        for (int i = 0; i < 100; i++) {
            deal(0, 1, 0);
            if (model.getAvailableGoCount() > 0) return model.getAvailableGo().values().iterator().next();
        }
        throw new AssertionError("no deal offered a move");
    }

    /** Leaves only the given cards on the board, face up, in sphere 0 from offset 0 on. */
    CardSlot[] boardOf(Card... cards) {
        // Every sphere is emptied, not only sphere 0.
        for (Sphere s : model.getGameSpheres()) java.util.Arrays.fill(s.getSlots(), null);
        Sphere sphere = model.getGameSpheres()[0];
        CardSlot[] placed = new CardSlot[cards.length];
        for (int i = 0; i < cards.length; i++) {
            placed[i] = new CardSlot(cards[i]);
            // Cards go at offsets 0, 2, 4 and so on, with an empty cell between each. Each point
            // takes its offset and the model's column count.
            placed[i].setPoint(new Point(2 * i, model.getColumns()));
            placed[i].setParent(sphere);
            sphere.getSlots()[2 * i] = placed[i];
        }
        return placed;
    }

    void stack(CardSlotHolder holder, int suit, int from, int to) {
        // Pushes ranks from "from" down to "to", inclusive. Called with ACE and THREE + 1, it
        // pushes indices 12 down to 2, the eleven cards from ACE to FOUR.
        for (int k = from; k >= to; k--) holder.addCardSlot(new CardSlot(new Card(suit, k)));
    }

    @Test
    public void dealsEveryLayoutTheGameOffers() throws Exception {
        // Each row gives the sphere count, two factors whose product is the cells per sphere, a
        // value whose product with 4, divided by the suit count, gives the copies of each card,
        // and the start cells per sphere. Field 0 with one suit expects 3*4/1 = 12 copies of each
        // card.
        int[][] layouts = { {4, 5, 8, 3, 1}, {3, 6, 9, 3, 2}, {4, 6, 11, 5, 1} };
        int[][] suitCodes = { {0}, {0, 3}, {0, 1, 2, 3} };
        for (int field = 0; field < 3; field++) {
            for (int s = 0; s < 3; s++) {
                // s = 2 stands for four suits, so the suit counts tried are 1, 2 and 4.
                int suits = s == 2 ? 4 : s + 1;
                deal(field, suits, 1);
                int[] l = layouts[field];
                assertEquals(l[0], model.getGameSpheres().length);
                assertEquals(suits == 4 ? 5 : 4, model.getHolders().size());
                Map<Integer, Integer> perCard = new HashMap<Integer, Integer>();
                int empty = 0;
                for (Sphere sphere : model.getGameSpheres()) {
                    assertEquals(l[1] * l[2], sphere.getSlots().length);
                    assertEquals(l[4], sphere.getStartpoints().size());
                    for (int offset = 0; offset < sphere.getSlots().length; offset++) {
                        CardSlot cs = sphere.getSlots()[offset];
                        if (cs == null) {
                            // An empty cell is allowed only where a start point sits.
                            assertTrue(sphere.getStartpoints().containsKey(offset));
                            empty++;
                            continue;
                        }
                        // Cards are tallied by Card.hashCode, and the check below looks them up by
                        // the hash of a new Card with the same suit and rank.
                        perCard.merge(cs.getCard().hashCode(), 1, Integer::sum);
                        // a card beside an empty start cell is face up, every other one covered
                        boolean open = false;
                        for (Point p : sphere.getStartpoints().values()) {
                            int dr = Math.abs(p.getRow() - cs.getPoint().getRow());
                            int dc = Math.abs(p.getColumn() - cs.getPoint().getColumn());
                            // A Manhattan distance of 1 means the card sits directly beside a
                            // start cell, in the same row or column.
                            open |= dr + dc == 1;
                        }
                        assertEquals(open ? 0 : 1, cs.getFreePower());
                    }
                }
                // Every start cell, and nothing else, is left empty, for example 4 * 1 = 4 for
                // field 0.
                assertEquals(l[0] * l[4], empty);
                // every card of the chosen suits, the same number of times each
                assertEquals(13 * suitCodes[s].length, perCard.size());
                for (int suit : suitCodes[s]) {
                    for (int k = 0; k < 13; k++) {
                        assertEquals(Integer.valueOf(l[3] * 4 / suits), perCard.get(new Card(suit, k).hashCode()));
                    }
                }
            }
        }
        // Field 0 with one suit and complexity 0 must give six holders.
        deal(0, 1, 0);
        assertEquals(6, model.getHolders().size());
    }

    @Test
    public void movesOnlyAnAceToAnEmptyHolderThenTheSameSuitOneLower() throws Exception {
        deal(0, 4, 0);
        CardSlotHolder holder = model.getHolders().get(0);
        // An empty holder refuses a KING and accepts only an ACE. tryMove does not place the card,
        // so the ACE is added by hand next.
        assertFalse(controller.tryMove(new CardSlot(new Card(0, KING)), holder));
        assertTrue(controller.tryMove(new CardSlot(new Card(0, ACE)), holder));
        holder.addCardSlot(new CardSlot(new Card(0, ACE)));
        // On an ACE, only the same suit's KING is accepted. Another suit, a skipped rank or a
        // second ACE is refused.
        assertTrue(controller.tryMove(new CardSlot(new Card(0, KING)), holder));
        assertFalse(controller.tryMove(new CardSlot(new Card(2, KING)), holder));
        assertFalse(controller.tryMove(new CardSlot(new Card(0, KING - 1)), holder));
        assertFalse(controller.tryMove(new CardSlot(new Card(0, ACE)), holder));
        // only face-up cards are offered as moves
        for (AvailableGo go : model.getAvailableGo().values()) {
            assertEquals(0, go.getCs().getFreePower());
            assertEquals(0x1000, go.getCs().getCard().getCardValue());
        }
    }

    @Test
    public void undoPutsTheCardBackAndCoversItsNeighboursAgain() throws Exception {
        AvailableGo go = dealWithMove();
        CardSlot cs = go.getCs();
        Sphere sphere = cs.getParent();
        CardSlotHolder holder = model.getHolders().get(go.getCshIndeces().get(0));
        // The free power of each card is recorded before the move, so the undo can be checked
        // against it.
        int[] powers = new int[sphere.getSlots().length];
        for (int i = 0; i < powers.length; i++) {
            if (sphere.getSlots()[i] != null) powers[i] = sphere.getSlots()[i].getFreePower();
        }
        assertTrue(controller.move(cs, holder));
        assertNull(sphere.getSlots()[cs.getPoint().getOffset()]);
        assertSame(cs, holder.getPeek());
        // The move counts as 1, and the undo below also counts, making 2.
        assertEquals(1, model.getTotalMoves());

        assertTrue(controller.lastGoReturn());
        assertSame(cs, sphere.getSlots()[cs.getPoint().getOffset()]);
        assertNull(holder.getPeek());
        for (int i = 0; i < powers.length; i++) {
            if (sphere.getSlots()[i] != null) assertEquals(powers[i], sphere.getSlots()[i].getFreePower());
        }
        assertEquals(2, model.getTotalMoves());
        // A second undo fails because the history held one move.
        assertFalse(controller.lastGoReturn());
    }

    @Test
    public void aCompletedHolderClearsItselfAndTheUndoHistoryAndAnEmptyBoardWins() throws Exception {
        deal(0, 1, 0);
        // The board holds TWO and THREE, and the holder ACE to FOUR. Moving THREE, then TWO,
        // completes all 13 cards, which the onEmpty listener receives.
        CardSlot[] board = boardOf(new Card(0, TWO), new Card(0, THREE));
        CardSlotHolder holder = model.getHolders().get(0);
        stack(holder, 0, ACE, THREE + 1);
        final ArrayList<CardSlot> cleared = new ArrayList<CardSlot>();
        controller.addChangingListener(new OnCardSlotHolderChangedListener() {
            public void onChanged(CardSlotHolder csh, CardSlot cs) {}
            public void onEmpty(CardSlotHolder csh, ArrayList<CardSlot> cs2remove) { cleared.addAll(cs2remove); }
            public void onAffectedCardSlots(CardSlotHolder csh, ArrayList<CardSlot> affected) {}
            public void onBackMoveCardSlot(CardSlotHolder csh, CardSlot cs) {}
        });
        assertTrue(controller.move(board[1], holder));
        // After the first move, nothing is cleared yet and no game event has fired.
        assertTrue(cleared.isEmpty() && heard.isEmpty());
        assertTrue(controller.move(board[0], holder));
        assertEquals(13, cleared.size());
        assertNull(holder.getPeek());
        // A completed holder also clears the undo history, so undo fails. With the board now
        // empty, the game is won.
        assertFalse(controller.lastGoReturn());
        assertEquals("[win]", heard.toString());
    }

    @Test
    public void noMoveLeftEndsTheGame() throws Exception {
        deal(0, 1, 1);
        // Only the first holder is kept, so every move must go onto it.
        model.getHolders().subList(1, model.getHolders().size()).clear();
        // Once KING and then KING - 1 are on the holder's ACE, nothing fits for FIVE, so the game
        // is over. After the KING alone, KING - 1 can still move, so no event fires.
        CardSlot[] board = boardOf(new Card(0, KING), new Card(0, KING - 1), new Card(0, FIVE));
        CardSlotHolder holder = model.getHolders().get(0);
        stack(holder, 0, ACE, ACE);
        assertTrue(controller.move(board[0], holder));
        assertTrue(heard.isEmpty());
        assertTrue(controller.move(board[1], holder));
        assertEquals("[over]", heard.toString());
    }
}
