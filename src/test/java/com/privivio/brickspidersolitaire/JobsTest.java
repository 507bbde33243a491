/*
 * Tests each job of the game through AppHost, from the launcher on through menus, taps, drags and
 * keys. The helpers read the game screen: the model comes from GameActivity's private field by
 * reflection, sprites are found by asset name, and cards are matched to board cells through
 * getGridRect. dealWithMove restarts until the model offers a move, and the tests then use that
 * move's card, sphere and foundation. Several tests move cards straight through the game's
 * controller, or empty slots of the model, to reach an ending quickly.
 */
package com.privivio.brickspidersolitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.lanlelin.cardgames.engine.HelpActivity;
import com.lanlelin.cardgames.engine.MoreAppsActivity;

import com.privivio.spherespyder.model.AvailableGo;
import com.privivio.spherespyder.model.Card;
import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;
import com.privivio.spherespyder.model.Sphere;
import com.privivio.spherespyder.model.SphereSpyderModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tiny.lib.billing.BillingHelper;
import tiny.lib.billing.BillingV3PurchaseActivity;
import tiny.lib.billing.v3.TestStore;

/** One test for each job of the game, through the app as it is joined, with input the test makes. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    final AppHost app = new AppHost();

    @After
    public void refund() {
        TestStore.refundAll();
    }

    // ---- the game screen as the tests see it

    GameActivity game() {
        // The cast fails if another screen is in front, so a test on the wrong screen stops here.
        return (GameActivity) app.top();
    }

    Scene scene() {
        return game().getEngine().getScene();
    }

    SphereSpyderModel model() throws Exception {
        // The model is read from a private field by reflection, so the name must match the field
        // in GameActivity.
        java.lang.reflect.Field field = GameActivity.class.getDeclaredField("spherespydermodel");
        field.setAccessible(true);
        return (SphereSpyderModel) field.get(game());
    }

    void newGame() throws Exception {
        app.launch();
        // Chosen on the main menu's engine screen; half a second is allowed for the game to come
        // to the front, which the assertion checks.
        GameHost.choose(app.game(), "New game");
        app.pass(0.5f);
        assertTrue(app.top() instanceof GameActivity);
    }

    /** Deals until the board offers a move, and returns one. */
    AvailableGo dealWithMove() throws Exception {
        newGame();
        // Up to twenty restarts; if none offers a move, next() below throws and the test fails.
        for (int i = 0; i < 20 && model().getAvailableGoCount() == 0; i++) restart();
        return model().getAvailableGo().values().iterator().next();
    }

    void restart() throws Exception {
        // The menu key opens the game menu, Restart asks for confirmation, and 2.5 s covers the
        // way back to a new deal.
        app.key(app.top(), KeyEvent.KEYCODE_MENU);
        GameHost.choose(game(), "Restart");
        GameHost.choose(game(), "Yes");
        app.pass(2.5f);
    }

    /** Sprites of the scene that show the asset, top to bottom. */
    List<Sprite> sprites(String asset) {
        return GameHost.sprites(scene(), asset);
    }

    void tapOn(Sprite sprite) throws Exception {
        GameHost.tap(game(), sprite.getX() + sprite.getWidth() / 2, sprite.getY() + sprite.getHeight() / 2);
        app.pass(AppHost.SETTLE);
    }

    void showSphere(int number) throws Exception {
        // Selected and unselected selectors show different assets; merged and sorted by y, index n
        // is the n-th selector from the top.
        List<Sprite> selectors = sprites("gfx/sign_on.png");
        selectors.addAll(sprites("gfx/sign_off.png"));
        Collections.sort(selectors, GameHost.TOP_TO_BOTTOM);
        tapOn(selectors.get(number));
    }

    /** The card sprite on the cell of the slot, in the sphere shown. */
    Sprite cardAt(CardSlot cs) {
        // getGridRect gives left, top, right and bottom of the cell; a card sprite matches when
        // its top-left corner, truncated to int, equals the cell's.
        int[] rect = game().getGridRect(cs.getPoint());
        // Both asset pairs are tried, so the card is found whichever card style the settings
        // chose.
        for (String asset : new String[] {"gfx/carddeck_tiled1.png", "gfx/bg1.png", "gfx/carddeck_tiled2.png", "gfx/bg2.png"}) {
            for (Sprite s : sprites(asset)) {
                if ((int) s.getX() == rect[0] && (int) s.getY() == rect[1]) return s;
            }
        }
        return null;
    }

    void tapCard(int sphere, CardSlot cs) throws Exception {
        showSphere(sphere);
        int[] rect = game().getGridRect(cs.getPoint());
        // Taps the centre of the cell, e.g. a rect of 100, 50, 160, 140 is tapped at 130, 95.
        GameHost.tap(game(), (rect[0] + rect[2]) / 2f, (rect[1] + rect[3]) / 2f);
        app.pass(AppHost.SETTLE);
    }

    Sprite foundation(int number) {
        // Foundations are sorted top to bottom, so index n is the n-th from the top.
        return sprites("gfx/backholder.png").get(number);
    }

    String moves() {
        for (String text : GameHost.texts(scene())) {
            if (text.startsWith("Moves: ")) return text;
        }
        return null;
    }

    int plays(String sound) {
        for (Sound s : game().getEngine().getSoundManager().getSounds()) {
            // Sounds are matched by their path under mfx/; -1 means no such sound is loaded,
            // unlike 0 plays.
            if (s.getAssetPath().equals("mfx/" + sound)) return s.getPlayCount();
        }
        return -1;
    }

    List<String> menuItems() {
        List<String> items = new ArrayList<String>();
        MenuScene menu = GameHost.menu(scene());
        if (menu == null) return items;
        for (IMenuItem item : menu.getMenuItems()) items.add(GameHost.text(item));
        return items;
    }

    /** A face-up card of the board that no foundation takes, with its sphere. */
    Object[] faceUpNonAce() throws Exception {
        Sphere[] spheres = model().getGameSpheres();
        for (int n = 0; n < spheres.length; n++) {
            for (CardSlot cs : spheres[n].getSlots()) {
                // The first match, going sphere by sphere, is returned with its sphere index as
                // Integer and CardSlot.
                if (cs != null && cs.getFreePower() == 0 && cs.getCard().getCardValue() != 0x1000) return new Object[] {n, cs};
            }
        }
        throw new AssertionError("no face-up card but aces");
    }

    /** Moves, through the game's controller, the cards of a suit from the ace down to the rank onto the foundation. */
    void buildRun(CardSlotHolder holder, int downTo) throws Exception {
        // Ranks run from 12 down to downTo, so downTo 1 moves twelve cards, ranks 12 through 1,
        // and leaves rank 0 to finish the run.
        for (int rank = 12; rank >= downTo; rank--) {
            CardSlot cs = find(0, rank);
            assertTrue(game().getController().move(cs, holder));
            // A tenth of a second lets the engine step between moves.
            app.pass(0.1f);
        }
    }

    CardSlot find(int suit, int rank) throws Exception {
        for (Sphere sphere : model().getGameSpheres()) {
            for (CardSlot cs : sphere.getSlots()) {
                // Every sphere is searched; an absent card fails the test instead of returning
                // null.
                if (cs != null && cs.getCard().getSuit() == suit && cs.getCard().getCardNumber() == rank) return cs;
            }
        }
        throw new AssertionError("no card " + suit + "/" + rank);
    }

    // ---- the jobs

    @Test
    public void newFromTheMainMenuDeals() throws Exception {
        newGame();
        assertEquals("Moves: 0", moves());
        // Default settings: six foundations, four sphere selectors and 39 cards on the board, face
        // up or down.
        assertEquals(6, sprites("gfx/backholder.png").size());
        assertEquals(4, sprites("gfx/sign_on.png").size() + sprites("gfx/sign_off.png").size());
        assertEquals(39, sprites("gfx/carddeck_tiled1.png").size() + sprites("gfx/bg1.png").size());
    }

    @Test
    public void aSelectedCardGoesToAFoundationThatTakesItAndNoOther() throws Exception {
        AvailableGo go = dealWithMove();
        Object[] other = faceUpNonAce();
        // A card no foundation takes is tapped; the check below reads its tint, then a foundation
        // tap must leave the count at 0.
        tapCard((Integer) other[0], (CardSlot) other[1]);
        Sprite refused = cardAt((CardSlot) other[1]);
        assertEquals(0.5f, refused.getRed(), 0.01f);
        tapOn(foundation(0));
        assertEquals("Moves: 0", moves());
        // The slot is still the one its sphere holds at its offset, so the card never left.
        assertSame(other[1], ((CardSlot) other[1]).getParent().getCardSlot(((CardSlot) other[1]).getPoint().getOffset()));

        CardSlot ace = go.getCs();
        tapCard(go.getSphereNumber(), ace);
        Sprite card = cardAt(ace);
        // The first foundation the move lists as taking the card.
        int holder = go.getCshIndeces().get(0);
        tapOn(foundation(holder));
        // 1.5 s lets the card reach the foundation before its position is checked to within a
        // pixel.
        app.pass(1.5f);
        assertEquals("Moves: 1", moves());
        assertEquals(foundation(holder).getX(), card.getX(), 1);
        assertEquals(foundation(holder).getY(), card.getY(), 1);
        assertEquals(1, plays("putcard.ogg"));
    }

    @Test
    public void aCardDraggedOntoAFoundationStaysThere() throws Exception {
        AvailableGo go = dealWithMove();
        showSphere(go.getSphereNumber());
        Sprite card = cardAt(go.getCs());
        Sprite target = foundation(go.getCshIndeces().get(0));
        // Drags from 20 and 30 pixels in from the card's corner to the same point of the target
        // foundation.
        app.drag(game(), card.getX() + 20, card.getY() + 30, target.getX() + 20, target.getY() + 30);
        app.pass(1.5f);
        assertEquals("Moves: 1", moves());
        // The model agrees with the screen: the card is on top of that foundation.
        assertSame(go.getCs(), model().getHolders().get(go.getCshIndeces().get(0)).getPeek());
        assertEquals(target.getY(), card.getY(), 1);
    }

    @Test
    public void aDoubleTapSendsTheCardToTheFirstFoundationThatTakesIt() throws Exception {
        AvailableGo go = dealWithMove();
        showSphere(go.getSphereNumber());
        Sprite card = cardAt(go.getCs());
        // Two taps SETTLE seconds apart; the card must end on foundation 0.
        tapOn(card);
        tapOn(card);
        app.pass(1.5f);
        assertEquals("Moves: 1", moves());
        assertSame(go.getCs(), model().getHolders().get(0).getPeek());
    }

    @Test
    public void aCardLeftOnAnotherSphereIsNoLongerMovedByATapOnAFoundation() throws Exception {
        AvailableGo go = dealWithMove();
        tapCard(go.getSphereNumber(), go.getCs());
        // Selects on one sphere, then shows the next, wrapping 3 to 0, before tapping the
        // foundation.
        showSphere((go.getSphereNumber() + 1) % 4);
        tapOn(foundation(go.getCshIndeces().get(0)));
        app.pass(1.5f);
        assertEquals("Moves: 0", moves());
    }

    @Test
    public void aDoubleTapOnAFaceDownCardMovesNoOtherCard() throws Exception {
        AvailableGo go = dealWithMove();
        tapCard(go.getSphereNumber(), go.getCs());
        for (CardSlot cs : model().getGameSpheres()[go.getSphereNumber()].getSlots()) {
            // The first face-down slot of the same sphere, free power not 0, is double-tapped; the
            // card selected before must not move.
            if (cs != null && cs.getFreePower() != 0) {
                tapOn(cardAt(cs));
                tapOn(cardAt(cs));
                break;
            }
        }
        app.pass(1.5f);
        assertEquals("Moves: 0", moves());
    }

    @Test
    public void aSelectorShowsItsSphere() throws Exception {
        newGame();
        // Background assets are numbered from 1, so sphere index 2 shows background-3.
        assertEquals("gfx/background-1.png", GameHost.asset(((org.anddev.andengine.entity.scene.background.SpriteBackground) scene().getBackground()).getSprite()));
        showSphere(2);
        assertEquals("gfx/background-3.png", GameHost.asset(((org.anddev.andengine.entity.scene.background.SpriteBackground) scene().getBackground()).getSprite()));
        List<Sprite> on = sprites("gfx/sign_on.png");
        assertEquals(1, on.size());
        // With sphere 2 selected, the unselected selectors are indexes 0, 1 and 3, so the second
        // of them lies above the selected one.
        assertEquals(sprites("gfx/sign_off.png").get(1).getY() < on.get(0).getY(), true);
        // the cards shown are the third sphere's
        for (CardSlot cs : model().getGameSpheres()[2].getSlots()) {
            if (cs != null) assertNotNull(cardAt(cs));
        }
    }

    @Test
    public void undoPutsTheLastCardBack() throws Exception {
        AvailableGo go = dealWithMove();
        tapCard(go.getSphereNumber(), go.getCs());
        tapOn(foundation(go.getCshIndeces().get(0)));
        app.pass(1.5f);
        // The undo counts as a move, so one move plus the undo gives Moves: 2.
        tapOn(sprites("gfx/back_icon.png").get(0));
        app.pass(1.5f);
        assertEquals("Moves: 2", moves());
        assertSame(go.getCs(), go.getCs().getParent().getCardSlot(go.getCs().getPoint().getOffset()));
        // The foundation is empty again and the card's sprite is back at its cell's left edge.
        assertNull(model().getHolders().get(go.getCshIndeces().get(0)).getPeek());
        int[] rect = game().getGridRect(go.getCs().getPoint());
        assertEquals(1, plays("undo.ogg"));
        assertNotNull(cardAt(go.getCs()));
        assertEquals(rect[0], (int) cardAt(go.getCs()).getX());
    }

    @Test
    public void theHintShowsAPlayableCardAndCountsAsAMove() throws Exception {
        dealWithMove();
        tapOn(sprites("gfx/help_icon.png").get(0));
        boolean lit = false;
        // Polls for up to thirty steps of 0.1 s for a card tinted as a hint: full green and red
        // under 0.6.
        for (int i = 0; i < 30 && !lit; i++) {
            app.pass(0.1f);
            for (Sprite s : sprites("gfx/carddeck_tiled1.png")) lit |= s.getGreen() == 1 && s.getRed() < 0.6f;
        }
        assertTrue(lit);
        // Showing a hint counts as one move.
        assertEquals("Moves: 1", moves());
    }

    @Test
    public void aCompletedRunLeavesItsFoundationAndCannotBeTakenBack() throws Exception {
        newGame();
        CardSlotHolder holder = model().getHolders().get(0);
        // Twelve cards through the controller; the next move of rank 0 completes the run.
        buildRun(holder, 1);
        int removed = plays("remove.ogg");
        CardSlot two = find(0, 0);
        assertTrue(game().getController().move(two, holder));
        app.pass(2);
        // The completed run leaves the foundation empty and plays remove.ogg once more.
        assertNull(holder.getPeek());
        assertEquals(removed + 1, plays("remove.ogg"));
        String before = moves();
        tapOn(sprites("gfx/back_icon.png").get(0));
        // Undo after the run changes nothing, not even the move count.
        assertEquals(before, moves());
    }

    @Test
    public void theLastRunWinsAndTheScoreIsShared() throws Exception {
        newGame();
        CardSlotHolder holder = model().getHolders().get(0);
        buildRun(holder, 1);
        CardSlot two = find(0, 0);
        for (Sphere sphere : model().getGameSpheres()) {
            for (int i = 0; i < sphere.getSlots().length; i++) {
                // Every slot but the last card's is emptied, so placing it clears the board and
                // wins.
                if (sphere.getSlots()[i] != two) sphere.getSlots()[i] = null;
            }
        }
        assertTrue(game().getController().move(two, holder));
        app.pass(1.5f);
        assertEquals("[You won!, Share the score, Back to the main menu]", menuItems().toString());
        GameHost.choose(game(), "Share the score");
        app.pass(AppHost.SETTLE);
        // The share goes out as a chooser wrapping a send intent; having no component, it lands in
        // outside.
        Intent chooser = app.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // 13 moves: twelve from buildRun and the final one.
        assertEquals("I won Brick Spider Solitaire on four spheres of 5x8 with 1 suit(s) (spades), easy, in 13 moves!",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // After sharing, the main menu is in front.
        assertTrue(app.top() instanceof MainActivity);
    }

    @Test
    public void noMoveLeftShowsTheGameOverMenu() throws Exception {
        newGame();
        CardSlotHolder holder = model().getHolders().get(0);
        // The first card goes up so the king can follow; then only the king and the five stay on
        // the board, their free power lowered, and with the king placed no move remains.
        CardSlot ace = find(0, 12);
        assertTrue(game().getController().move(ace, holder));
        CardSlot king = find(0, 11);
        CardSlot five = find(0, 3);
        for (Sphere sphere : model().getGameSpheres()) {
            for (int i = 0; i < sphere.getSlots().length; i++) {
                if (sphere.getSlots()[i] != king && sphere.getSlots()[i] != five) sphere.getSlots()[i] = null;
            }
        }
        king.decreaseFreePower();
        five.decreaseFreePower();
        assertTrue(game().getController().move(king, holder));
        app.pass(0.5f);
        assertEquals("[No moves left, Restart, Close the menu]", menuItems().toString());
        GameHost.choose(game(), "Close the menu");
        assertNull(GameHost.menu(scene()));
    }

    @Test
    public void theMenuRestartsThroughTheLoadScreenAndGoesBackToTheMainMenu() throws Exception {
        newGame();
        GameActivity first = game();
        app.key(app.top(), KeyEvent.KEYCODE_MENU);
        // The game menu offers two items.
        assertEquals("[Restart, Back to the main menu]", menuItems().toString());
        GameHost.choose(game(), "Restart");
        GameHost.choose(game(), "Yes");
        app.pass(AppHost.SETTLE);
        assertTrue(app.top() instanceof LoadActivity);
        // The load screen's text sits in a child scene of its engine scene.
        assertTrue(GameHost.texts(((LoadActivity) app.top()).getEngine().getScene().getChildScene()).contains("Dealing the cards…"));
        app.pass(2);
        assertTrue(app.top() instanceof GameActivity);
        // A new GameActivity replaces the old one, which is destroyed.
        assertTrue(game() != first && first.isDestroyed());
        assertEquals("Moves: 0", moves());
        app.key(app.top(), KeyEvent.KEYCODE_MENU);
        GameHost.choose(game(), "Back to the main menu");
        GameHost.choose(game(), "Yes");
        app.pass(AppHost.SETTLE);
        assertTrue(app.top() instanceof MainActivity);
    }

    @Test
    public void backAsksBeforeLeavingTheGame() throws Exception {
        newGame();
        app.key(app.top(), KeyEvent.KEYCODE_BACK);
        assertTrue(menuItems().contains("Leave this game?"));
        GameHost.choose(game(), "No");
        assertNull(GameHost.menu(scene()));
        app.key(app.top(), KeyEvent.KEYCODE_BACK);
        GameHost.choose(game(), "Yes");
        app.pass(AppHost.SETTLE);
        assertTrue(app.top() instanceof MainActivity);
    }

    @Test
    public void theFirstGameShowsHintsThatATouchHides() throws Exception {
        newGame();
        // The first game shows three arrows and a hint text, and every text fits inside the
        // 720-wide camera.
        assertEquals(3, sprites("gfx/arrow.png").size());
        assertTrue(GameHost.texts(scene()).contains("Tap a sphere to show it"));
        for (int i = 0; i < scene().getChildCount(); i++) {
            if (scene().getChild(i) instanceof Text) {
                Text text = (Text) scene().getChild(i);
                assertTrue(text.getText(), text.getX() >= 0 && text.getX() + text.getWidth() <= 720);
            }
        }
        // A sphere tap hides the hints, and they stay hidden after a restart.
        showSphere(0);
        assertEquals(0, sprites("gfx/arrow.png").size());
        restart();
        assertEquals(0, sprites("gfx/arrow.png").size());
    }

    void setting(String title, String choice) throws Exception {
        // Opens the setting's list, then picks the choice.
        app.click(title);
        app.pass(AppHost.SETTLE);
        app.click(choice);
        app.pass(AppHost.SETTLE);
    }

    @Test
    public void eachGameSettingTakesEffectInTheNextGame() throws Exception {
        app.launch();
        GameHost.choose(app.game(), "Options");
        app.pass(AppHost.SETTLE);
        setting("Field", "Three spheres of 6x9");
        setting("Suits", "Four suits");
        setting("Complexity", "Hard: four foundations, five with four suits");
        setting("Card back", "Red");
        setting("Card faces", "Large print");
        // Animation and Sound are toggles, clicked once each to turn them off.
        app.click("Animation");
        app.click("Sound");
        app.pass(AppHost.SETTLE);
        app.key(app.top(), KeyEvent.KEYCODE_BACK);
        app.pass(AppHost.SETTLE);
        GameHost.choose(app.game(), "New game");
        app.pass(0.5f);

        // The new game follows the settings: three spheres, five foundations, 52 cards of the
        // second card style and none of the first, in four suits.
        assertEquals(3, sprites("gfx/sign_on.png").size() + sprites("gfx/sign_off.png").size());
        assertEquals(5, sprites("gfx/backholder.png").size());
        assertEquals(52, sprites("gfx/carddeck_tiled2.png").size() + sprites("gfx/bg2.png").size());
        assertEquals(0, sprites("gfx/carddeck_tiled1.png").size() + sprites("gfx/bg1.png").size());
        java.util.Set<Integer> suits = new java.util.HashSet<Integer>();
        for (Sphere sphere : model().getGameSpheres()) {
            for (CardSlot cs : sphere.getSlots()) if (cs != null) suits.add(cs.getCard().getSuit());
        }
        assertEquals(4, suits.size());
        // without animation a move lands at once; without sound nothing plays
        for (int i = 0; i < 20 && model().getAvailableGoCount() == 0; i++) restart();
        AvailableGo go = model().getAvailableGo().values().iterator().next();
        tapCard(go.getSphereNumber(), go.getCs());
        Sprite card = cardAt(go.getCs());
        tapOn(foundation(go.getCshIndeces().get(0)));
        // Checked with only SETTLE passed after the tap, so the card must already sit on the
        // foundation.
        assertEquals(foundation(go.getCshIndeces().get(0)).getY(), card.getY(), 1);
        assertEquals(0, plays("putcard.ogg"));
    }

    @Test
    public void theSettingsActionsOpenTheStoreAndShareAndRemovingAdsIsAnsweredUnpaid() throws Exception {
        app.launch();
        GameHost.choose(app.game(), "Options");
        app.pass(AppHost.SETTLE);
        app.click("Rate");
        app.pass(AppHost.SETTLE);
        // The rate link is the first intent collected outside the app.
        assertEquals("https://market.android.com/details?id=com.privivio.brickspidersolitaire&feature=search_result",
                app.outside.get(0).getDataString());
        android.view.ViewGroup icons = (android.view.ViewGroup) app.top().findViewById(android.R.id.widget_frame);
        assertEquals(4, icons.getChildCount());
        // The widget frame holds four icons; the first is skipped and the other three clicked,
        // giving two view intents and one send.
        for (int i = 1; i < 4; i++) icons.getChildAt(i).performClick();
        app.pass(AppHost.SETTLE);
        List<String> opened = new ArrayList<String>();
        Intent share = null;
        // After the rate link, the send is kept apart and the rest are sorted, so the order of the
        // clicks does not matter.
        for (Intent intent : app.outside.subList(1, app.outside.size())) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) share = intent;
            else opened.add(intent.getDataString());
        }
        Collections.sort(opened);
        assertEquals("[http://twitter.example/ExampleStudio, https://facebook.example/pages/ExampleStudio/1000000000000000]",
                opened.toString());
        assertEquals("https://play.google.com/store/apps/details?id=com.privivio.brickspidersolitaire",
                share.getStringExtra(Intent.EXTRA_TEXT));

        app.click("Play without ads");
        app.pass(AppHost.SETTLE);
        // With billing unavailable the purchase screen never opens, nothing counts as bought and
        // the settings list stays in front.
        assertEquals("Billing unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(app.top() instanceof BillingV3PurchaseActivity);
        assertFalse(BillingHelper.isPurchased("adsfree"));
        assertNotNull(app.top().findViewById(android.R.id.list));
    }

    @Test
    public void theHelpIconOpensTheRules() throws Exception {
        app.launch();
        // The help icon sits near the bottom left of the 720x480 menu screen.
        GameHost.tap(app.game(), 30, 450);
        app.pass(AppHost.SETTLE);
        assertTrue(app.top() instanceof HelpActivity);
        WebView page = (WebView) app.top().findViewById(R.id.view);
        assertEquals("file:///android_asset/help/en/index.html", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void moreGamesListsTheDevelopersPageAndOpensTheStore() throws Exception {
        app.launch();
        GameHost.choose(app.game(), "More games");
        app.pass(AppHost.SETTLE);
        assertTrue(app.top() instanceof MoreAppsActivity);
        app.click("More games by the developer");
        app.pass(AppHost.SETTLE);
        assertEquals("https://market.android.com/search?q=pub:Example Developer", app.outside.get(0).getDataString());
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() throws Exception {
        app.launch();
        GameHost.choose(app.game(), "Privacy policy");
        app.pass(AppHost.SETTLE);
        assertEquals(Intent.ACTION_VIEW, app.outside.get(0).getAction());
        assertEquals("https://privivio.example/privacy", app.outside.get(0).getDataString());
    }

    @Test
    public void adsShowUntilAdsfreeIsBought() throws Exception {
        app.launch();
        AdView menuAd = GameHost.find(app.top().getWindow().getDecorView(), AdView.class);
        int loads = menuAd.getLoadCount();
        // One update as long as the ad refresh interval makes the menu's ad load again.
        app.game().getEngine().onUpdate(app.top().getResources().getInteger(R.integer.def_ads_refresh));
        app.pass(AppHost.SETTLE);
        assertTrue(menuAd.getLoadCount() > loads);
        GameHost.choose(app.game(), "New game");
        app.pass(0.5f);
        AdView ad = GameHost.find(app.top().getWindow().getDecorView(), AdView.class);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getLoadCount() > 0 && ad.getChildCount() == 1);
        // After buying, the purchase cache is reset and queried again so the game hides its ad;
        // the ad of the next game starts hidden.
        TestStore.buy("adsfree");
        BillingHelper.resetPurchasesAndSubscribesCache();
        BillingHelper.isAnyPurchased(null);
        app.pass(AppHost.SETTLE);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        restart();
        AdView next = GameHost.find(app.top().getWindow().getDecorView(), AdView.class);
        assertTrue(next != ad);
        assertEquals(View.INVISIBLE, next.getVisibility());
    }

    @Test
    public void quitEndsTheApp() throws Exception {
        app.launch();
        GameHost.choose(app.game(), "Quit");
        app.pass(AppHost.SETTLE);
        // Quit leaves every activity finishing, so follow closes them all and empties the stack.
        assertTrue(app.stack.isEmpty());
    }
}
