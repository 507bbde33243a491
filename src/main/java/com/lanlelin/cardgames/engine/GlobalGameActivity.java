/*
 * Runs one card-game screen on AndEngine. It loads textures, fonts and sounds chosen by
 * preferences and resources, builds a scene with a button bar and several menu scenes, and acts as
 * the callback target of Holders.GameController. The controller owns the rules and holder
 * contents, while this class keeps two maps: hsCardSlots links each card slot to its sprite view,
 * and grid holds each holder's on-screen rectangle for drop hit-testing. The setup runs in order:
 * onCreate registers callbacks and decodes saved state, onLoadEngine sizes the camera,
 * onLoadResources builds atlases, and onLoadScene builds the scene and starts or offers to
 * continue a game. Moves come from dragging (tryToMove), two taps (tryToMoveByClick) or the
 * controller (moveCardBegin/moveCardEnd), and isEnableActions stays false while a move animation
 * thread runs until resetActions sets it back.
 */
package com.lanlelin.cardgames.engine;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelmetix.widgets.preference.ColorPickerPreference;
import com.lanlelin.cardgames.engine.holders.Holders;
import com.lanlelin.cardgames.engine.itf.ActionPerformedInterface;
import com.lanlelin.cardgames.engine.itf.CardSlotInterface;
import com.lanlelin.cardgames.engine.itf.GameCallbacksInterface;
import com.lanlelin.cardgames.engine.itf.HolderInterface;
import com.lanlelin.cardgames.engine.itf.SceneParametersInterface;
import com.lanlelin.cardgames.engine.utils.Config;
import com.lanlelin.cardgames.engine.utils.Converters;
import com.lanlelin.cardgames.engine.utils.FlexBase64;
import com.lanlelin.cardgames.engine.view.Button;
import com.lanlelin.cardgames.engine.view.Card;
import com.lanlelin.cardgames.engine.view.CardSlotAutoHomeAnimation;
import com.lanlelin.cardgames.engine.view.CardSlotAvailableMoveAnimation;
import com.lanlelin.cardgames.engine.view.CardSlotType;
import com.lanlelin.cardgames.engine.view.CardSlotView;
import com.lanlelin.cardgames.engine.view.Cards;
import com.lanlelin.cardgames.engine.view.Color;
import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.lanlelin.cardgames.engine.view.CustomSprite;
import com.lanlelin.cardgames.engine.view.HolderOrientationType;
import com.lanlelin.cardgames.engine.view.TransparentBitmapTextureAtlasSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.animator.SlideMenuAnimator;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.scene.menu.item.TextMenuItem;
import org.anddev.andengine.entity.scene.menu.item.decorator.ColorMenuItemDecorator;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.extension.svg.opengl.texture.atlas.bitmap.source.SVGAssetBitmapTextureAtlasSource;
import org.anddev.andengine.extension.svg.opengl.texture.atlas.bitmap.source.SVGBaseBitmapTextureAtlasSource;
import org.anddev.andengine.extension.svg.opengl.texture.atlas.bitmap.source.SVGStringBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.font.StrokeFont;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.util.GLHelper;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.ResourceUtils;

public abstract class GlobalGameActivity extends ExEngineActivity implements GameCallbacksInterface, SceneParametersInterface {
	/**
	 * Side length in scene units of each square toolbar button, and also the thickness of the
	 * translucent bar the buttons sit on.
	 */
	private static final int BUTTON_SIZE = 96;
	private TextureRegion[] undoTextures;
	private TextureRegion[] redoTextures;
	private TextureRegion menuTexture;
	private TextureRegion helpTexture;
	private TextureRegion rulesTexture;
	private BitmapTextureAtlas iconOtherTexture;
	private BitmapTextureAtlas iconUndoRedoTexture;
	private TextureRegion cardAllHolderTextureRegion;
	private TextureRegion cardEmptyDeckHolderTextureRegion;
	private TextureRegion cardEmptyHolderTextureRegion;
	private TextureRegion cardBackgroundTextureRegion;
	private TextureRegion cardIconHelpTextureRegion;
	/**
	 * Holder images for the thirteen rank-specific slots, keyed by CardSlotType value and filled
	 * by the two-row loop in onLoadResources.
	 */
	private HashMap<Integer, TextureRegion> cardSlotHoldersTextureRegionMap;
	/**
	 * Face image of every card, cut from the deck atlas chosen by the front-style preference.
	 */
	private HashMap<Card, TextureRegion> cardTextureRegionMap;
	private BitmapTextureAtlas cardHoldersTexture;
	private BitmapTextureAtlas cardDeckTexture;
	private BitmapTextureAtlas backgroundTexture;
	private CustomSprite background;
	private TextureRegion backgroundTextureRegion;
	private BitmapTextureAtlas cardBackgroundTexture;
	/**
	 * Insertion order is kept so the buttons are laid out undo, redo, menu, help, rules along the
	 * bar.
	 */
	private LinkedHashMap<String, Button> main_buttons;
	/**
	 * Maps each drawn card slot from the controller to the view that renders it; rebuilt by
	 * initHolders and used to find the view of a holder's top slot.
	 */
	private HashMap<CardSlotInterface, CardSlotView> hsCardSlots;
	private int color_availablemove_card;
	private int color_selected_card;
	private int color_menu_selected;
	private int color_menu_unselected;
	private int color_statistics;
	private float FONT_SIZE = 28;
	private Sound putcardSound;
	private Sound removeSound;
	private Sound undoSound;
	private boolean isShowTime = false;
	private boolean isShowMoves = false;
	private String showMovesFormat = "%1$s";
	private String showTimeFormat = "%1$s";
	private ChangeableText textStrokeTotalMoves;
	private ChangeableText textStrokeTotalTime;
	/**
	 * Two-element {x, y} arrays read from resource arrays; they position the time and move
	 * counters and stay null when the resource is absent.
	 */
	private int[] showTimePosition;
	private int[] showMovesPosition;
	private Font font;
	/**
	 * Card chosen by a first tap, waiting for a second tap on a target; null when nothing is
	 * selected.
	 */
	private CardSlotView lastCardSlotView;
	/**
	 * False while a card animation runs, so setLastCardSlotView ignores new selections;
	 * resetActions turns it back on.
	 */
	private boolean isEnableActions = true;
	/**
	 * True only when a previously saved game decoded without error, which makes onLoadScene show
	 * the Continue prompt.
	 */
	private boolean canContinue;
	/**
	 * Encoded game state from the last session or from the launching intent; fed to
	 * GameController.load.
	 */
	private ByteBuffer persistentState = null;
	/**
	 * Set by closeGame so the onPause that follows finish() does not write the game back after the
	 * saved state was cleared.
	 */
	private boolean isClosed = false;
	private MenuScene menuMain;
	private MenuScene menuSceneMain;
	private MenuScene menuSceneBackPressed;
	private MenuScene menuSceneContinue;
	private MenuScene menuSceneWinGame;
	private MenuScene menuSceneGameOver;

	/**
	 * Holder key to {left, top, width, height}; left and top move with the holder's top card
	 * through updateRectangle.
	 */
	private HashMap<Integer, int[]> grid = new HashMap<Integer, int[]>();
	private boolean isAnimation;
	private boolean isSound;
	private boolean useBackAsUndo;
	/**
	 * Lets only one available-move highlight run at a time; set in backlightCards and cleared
	 * through showBacklightInProcess.
	 */
	private boolean showBacklightInProcess = false;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// Registered before any other setup so every controller callback reaches this activity.
		Holders.GameController.setCallbacks(this);
		Holders.GameController.setCardInitSize(Card.CARD_WIDTH, Card.CARD_HEIGHT);

		Config config = Config.get();
		// State saved by onPause in a previous session; an empty string means there is nothing to
		// continue.
		String savedstate = config.getString(R.string.savedstate, R.string.empty);
		canContinue = false;
		if (!savedstate.equals("")) {
			try {
				// canContinue becomes true only after a successful decode; any failure leaves it
				// false and the game starts fresh.
				persistentState = FlexBase64.decode(savedstate);
				canContinue = true;
			} catch (Throwable t) {}
		}

		Intent intent = getIntent();
		// A state handed over by the load activity replaces persistentState, but canContinue keeps
		// the value set above.
		String persistent = intent.getStringExtra(GlobalLoadActivity.PERSISTENT_NAME);
		if (persistent != null) {
			try {
				persistentState = FlexBase64.decode(persistent);
			} catch (IOException e) {}
		}
		loadInterstitialAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the current game as base64 text in Config on every pause, so an interrupted game
		// can be offered again at the next start; errors are ignored.
		if (!isClosed) {
			try {
				persistentState = Holders.GameController.save();
				String str = FlexBase64.encodeString(persistentState, false);
				Config config = Config.get();
				config.putString(R.string.savedstate, str);
			} catch (Throwable t) {}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Scene topScene = null;
		// With a menu open, back closes it instead of acting on the game.
		if (scene != null && scene.hasChildScene()) {
			topScene = scene.getChildScene();
			if (topScene instanceof MenuScene) {
				MenuScene menuScene = (MenuScene) topScene;
				// Backing out of the Continue prompt is treated as declining it: a fresh game
				// starts and the saved state is wiped, then the prompt is cleared below.
				if (menuScene == menuSceneContinue) {
					newGameInit(true);
				}
				// Back on the win menu leaves the game; for every other menu the overlay is
				// cleared and the menu reset so it opens fresh next time.
				if (menuScene == menuSceneWinGame) {
					closeGame();
				} else {
					scene.clearChildScene();
					menuScene.reset();
				}
			}
		} else {
			// With no menu open, back either undoes the last move or asks whether to quit,
			// depending on the back-key preference read in onLoadResources.
			if (useBackAsUndo) {
				Holders.GameController.buttonClicked("undo");
			} else {
				if (scene != null) {
					scene.setChildScene(menuSceneBackPressed, false, true, true);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
		// The hardware menu key toggles: it closes whatever menu is open, or opens the main menu
		// when none is.
		if (pKeyCode == KeyEvent.KEYCODE_MENU && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
			if (scene.hasChildScene()) {
				Scene topScene = scene.getChildScene();
				if (topScene instanceof MenuScene) {
					MenuScene menuScene = (MenuScene) topScene;
					scene.clearChildScene();
					menuScene.reset();
				}
			} else {
				scene.setChildScene(menuSceneMain, false, true, true);
			}
			return true;
		} else {
			return super.onKeyDown(pKeyCode, pEvent);
		}
	}

	@Override
	public Engine onLoadEngine() {
		// The camera and the controller's game field share one size from the resource factory, so
		// controller coordinates are scene coordinates.
		CAMERA_WIDTH = Holders.GlobalFactoryResourcesInstance.getCameraWidth();
		CAMERA_HEIGHT = Holders.GlobalFactoryResourcesInstance.getCameraHeight();
		Holders.GameController.setGameFieldSize(CAMERA_WIDTH, CAMERA_HEIGHT);

		super.camera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		final BaseResolutionPolicy brp;
		brp = new FillResolutionPolicy();
		// The orientation is stored in super.orientation inside this expression; onLoadResources
		// and onLoadScene read it later to pick background size and bar layout.
		// FillResolutionPolicy stretches the camera view over the whole screen.
		final Engine engine = new Engine(new EngineOptions(true, super.orientation = Holders.GlobalFactoryResourcesInstance.getOrientation(), brp, super.camera).setNeedsSound(true));
		return engine;
	}

	@Override
	public void onLoadResources() {
		// All later createFromAsset calls resolve names under gfx/ in the assets.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		Config config = Config.get();
		useBackAsUndo = config.getBoolean(R.string.pref_back_key, R.bool.pref_back_def);
		// The back-design file name is built from the preference value, so a value "3" would load
		// gfx/bg3.png.
		String backcard_name = "bg" + config.getString(R.string.pref_backstyle_key, R.string.pref_backstyle_def) + ".png";

		String deck = config.getString(R.string.pref_frontstyle_key, R.string.pref_frontstyle_def);
		// The same front-style value both names the deck image and, below, picks how cards are cut
		// from it.
		String carddeck_tiled = "carddeck_tiled" + deck + ".png";

		isAnimation = config.getBoolean(R.string.pref_animation_key, R.bool.pref_animation_def);
		isSound = config.getBoolean(R.string.pref_sound_key, R.bool.pref_sound_def);

		String font_name = super.getFontname();

		// Each named-resource lookup is optional: a non-positive id leaves the field at its
		// default, so a game can override colors, counters and formats only where it defines them.
		int resId = ResourceUtils.getNamedResourceId(this, "color", "color_availablemove_card");
		if (resId > 0) {
			color_availablemove_card = getResources().getColor(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "color", "color_selected_card");
		if (resId > 0) {
			color_selected_card = getResources().getColor(resId);
		}

		color_menu_selected = super.getSelectedMenuColor();
		color_menu_unselected = super.getUnselectedMenuColor();

		resId = ResourceUtils.getNamedResourceId(this, "color", "statistics_color");
		if (resId > 0) {
			color_statistics = getResources().getColor(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "bool", "show_time");
		if (resId > 0) {
			isShowTime = getResources().getBoolean(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "bool", "show_moves");
		if (resId > 0) {
			isShowMoves = getResources().getBoolean(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "string", "show_moves_format");
		if (resId > 0) {
			showMovesFormat = getResources().getString(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "string", "show_time_format");
		if (resId > 0) {
			showTimeFormat = getResources().getString(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "array", "show_time_position");
		if (resId > 0) {
			showTimePosition = getResources().getIntArray(resId);
		}

		resId = ResourceUtils.getNamedResourceId(this, "array", "show_moves_position");
		if (resId > 0) {
			showMovesPosition = getResources().getIntArray(resId);
		}

		// One transparent source clears both 512x512 font atlases before glyphs are drawn into
		// them.
		TransparentBitmapTextureAtlasSource transparentBitmapTextureAtlas512 = new TransparentBitmapTextureAtlasSource(512, 512);
		final BitmapTextureAtlas fontMenuTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(fontMenuTexture, transparentBitmapTextureAtlas512, 0, 0);
		FontFactory.setAssetBasePath("font/");
		fontMenu = FontFactory.createFromAsset(fontMenuTexture, this, font_name, FONT_SIZE_MENU, true, android.graphics.Color.WHITE);

		final BitmapTextureAtlas strokeFontTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(strokeFontTexture, transparentBitmapTextureAtlas512, 0, 0);
		// Counter font: bold default typeface in the statistics color with a black outline of
		// width 1.
		font = new StrokeFont(strokeFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), FONT_SIZE, true, color_statistics, 1, android.graphics.Color.BLACK);

		SVGBaseBitmapTextureAtlasSource bitmapSource;
		// Gradient background: the SVG template's START_COLOR and END_COLOR placeholders are
		// replaced with the colors from preferences, and the result is rasterized at 1024x1024.
		if (config.getBoolean(R.string.pref_backgradient_key, R.bool.pref_backgradient_def)) {
			String bg;
			if (config.getInt(R.string.pref_backgradienttype_key, R.integer.pref_backgradienttype_def) == 0) {
				bg = "gfx/gradient-radial.svg";
			} else {
				bg = "gfx/gradient-linear.svg";
			}

			AssetManager assetManager = getAssets();
			try {
				InputStream inputStream = assetManager.open(bg);
				String theValue = Converters.slurp(inputStream, 1024);
				int startColor = config.getColor(R.string.pref_start_color_key, R.color.pref_start_color_def);
				int endColor = config.getColor(R.string.pref_end_color_key, R.color.pref_end_color_def);
				String scString = ColorPickerPreference.convertToARGB(false, startColor);
				String ecString = ColorPickerPreference.convertToARGB(false, endColor);
				theValue = theValue.replaceAll("START_COLOR", scString).replaceAll("END_COLOR", ecString);
				inputStream.close();
				bitmapSource = new SVGStringBitmapTextureAtlasSource(this, theValue, 0, 0, 1024, 1024);
			} catch (IOException ex) {
				L.e("Failed load from string: " + bg, ex);
				bitmapSource = new SVGAssetBitmapTextureAtlasSource(this, bg, 0, 0, 1024, 1024);
			}

			backgroundTexture = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			BitmapTextureAtlasTextureRegionFactory.createFromSource(backgroundTexture, bitmapSource, 0, 0);
			backgroundTextureRegion = TextureRegionFactory.extractFromTexture(backgroundTexture, 0, 0, 1024, 1024, true);
		} else {
			// Bitmap background: a 512x768 image (768x512 in landscape) placed in a larger
			// 512x1024 (1024x512) atlas, with only the image area taken as the region.
			if (orientation == EngineOptions.ScreenOrientation.PORTRAIT) {
				backgroundTexture = new BitmapTextureAtlas(512, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
				BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTexture, this, super.getBackground(), 0, 0);
				backgroundTextureRegion = TextureRegionFactory.extractFromTexture(backgroundTexture, 0, 0, 512, 768, true);
			} else {
				backgroundTexture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
				BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTexture, this, super.getBackground(), 0, 0);
				backgroundTextureRegion = TextureRegionFactory.extractFromTexture(backgroundTexture, 0, 0, 768, 512, true);
			}
		}

		cardBackgroundTexture = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardBackgroundTexture, this, backcard_name, 0, 0);
		// Card back is a 91x128 image in the top-left of a 128x128 atlas.
		cardBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(cardBackgroundTexture, 0, 0, 91, 128, true);

		cardHoldersTexture = new BitmapTextureAtlas(1024, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardHoldersTexture, this, "holders.png", 0, 0);
		// The first three 102x128 cells of holders.png are the general holder, the empty-deck
		// holder and the empty holder, at x = 0, 102 and 204.
		cardAllHolderTextureRegion = TextureRegionFactory.extractFromTexture(cardHoldersTexture, 0, 0, 102, 128, true);
		cardEmptyDeckHolderTextureRegion = TextureRegionFactory.extractFromTexture(cardHoldersTexture, 102, 0, 102, 128, true);
		cardEmptyHolderTextureRegion = TextureRegionFactory.extractFromTexture(cardHoldersTexture, 204, 0, 102, 128, true);

		cardSlotHoldersTextureRegionMap = new HashMap<Integer, TextureRegion>();
		TextureRegion cardHolderTextureRegion;

		int cnt = 3;
		int i = 3;
		int x = 3;
		int y = 0;
		// Thirteen passes, i = 3..15, map rank slots to cells: index runs from
		// SLOT_A_CARDS.getValue() to that value plus 12 and is used as a position in
		// CardSlotType.values(). Cells go x = 3..8 on row 0 (e.g. i = 3 cuts at (306, 0)); at i =
		// 8 x becomes -1, then 0 after the increment, so i = 9..15 cut x = 0..6 on row 1 at y =
		// 128.
		while (i < 16) {
			int index = CardSlotType.SLOT_A_CARDS.getValue() + i - cnt;
			CardSlotType cst = CardSlotType.values()[index];
			cardHolderTextureRegion = TextureRegionFactory.extractFromTexture(cardHoldersTexture, x * 102, y * 128, 102, 128, true);
			cardSlotHoldersTextureRegionMap.put(cst.getValue(), cardHolderTextureRegion);
			// the rest of the rank holders continue on the second row of the atlas
			if (i == 8) {
				y = 1;
				x = -1;
			}
			i++;
			x++;
		}

		cardTextureRegionMap = new HashMap<Card, TextureRegion>();
		TextureRegion cardTextureRegion;
		// Deck "0": 142x192 cells placed by Card from the rank ordinal and the suit ordinal.
		if (deck.equals("0")) {
			int card_width = 142;
			int card_height = 192;
			cardDeckTexture = new BitmapTextureAtlas(2048, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardDeckTexture, this, carddeck_tiled, 0, 0);
			for (Card card : Card.values()) {
				cardTextureRegion = TextureRegionFactory.extractFromTexture(cardDeckTexture, card.getTexturePositionX(card.mValue.ordinal(), card_width), card.getTexturePositionY(card.mColor.ordinal(), card_height), card_width, card_height, true);
				cardTextureRegionMap.put(card, cardTextureRegion);
			}
		} else if (deck.equals("2")) {
			cardDeckTexture = new BitmapTextureAtlas(2048, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardDeckTexture, this, carddeck_tiled, 0, 0);
			int card_width = 142;
			int card_height = 206;
			int num = 0;
			for (Card card : Cards.getCards(Color.CLUB)) {
				cardTextureRegion = TextureRegionFactory.extractFromTexture(cardDeckTexture, card.getTexturePositionX(card.mValue.ordinal(), card_width), card.getTexturePositionY(num, card_height), card_width, card_height, true);
				cardTextureRegionMap.put(card, cardTextureRegion);
			}
			num = 1;
			for (Card card : Cards.getCards(Color.DIAMOND)) {
				cardTextureRegion = TextureRegionFactory.extractFromTexture(cardDeckTexture, card.getTexturePositionX(card.mValue.ordinal(), card_width), card.getTexturePositionY(num, card_height), card_width, card_height, true);
				cardTextureRegionMap.put(card, cardTextureRegion);
			}
			num = 2;
			for (Card card : Cards.getCards(Color.HEART)) {
				cardTextureRegion = TextureRegionFactory.extractFromTexture(cardDeckTexture, card.getTexturePositionX(card.mValue.ordinal(), card_width), card.getTexturePositionY(num, card_height), card_width, card_height, true);
				cardTextureRegionMap.put(card, cardTextureRegion);
			}
			num = 3;
			for (Card card : Cards.getCards(Color.SPADE)) {
				cardTextureRegion = TextureRegionFactory.extractFromTexture(cardDeckTexture, card.getTexturePositionX(card.mValue.ordinal(), card_width), card.getTexturePositionY(num, card_height), card_width, card_height, true);
				cardTextureRegionMap.put(card, cardTextureRegion);
			}

		} else {
			// Any other deck uses Card's own positions and the CARD_WIDTH x CARD_HEIGHT size in a
			// 1024x512 atlas.
			cardDeckTexture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			BitmapTextureAtlasTextureRegionFactory.createFromAsset(cardDeckTexture, this, carddeck_tiled, 0, 0);
			for (Card card : Card.values()) {
				cardTextureRegion = TextureRegionFactory.extractFromTexture(cardDeckTexture, card.getTexturePositionX(), card.getTexturePositionY(), Card.CARD_WIDTH, Card.CARD_HEIGHT, true);
				cardTextureRegionMap.put(card, cardTextureRegion);
			}
		}

		// Button image files have defaults in strings and can be replaced per game by the
		// otherbuttons and undo_redo resources.
		String other_buttons = getResources().getString(R.string.def_otherbuttons);
		resId = ResourceUtils.getNamedResourceId(this, "string", "otherbuttons");
		if (resId > 0) {
			other_buttons = getResources().getString(resId);
		}
		iconOtherTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(iconOtherTexture, this, other_buttons, 0, 0);
		// The image is a grid of 256x256 cells: help at (0, 0), menu at (256, 0), rules at (0,
		// 256).
		helpTexture = TextureRegionFactory.extractFromTexture(iconOtherTexture, 0, 0, 256, 256, true);
		menuTexture = TextureRegionFactory.extractFromTexture(iconOtherTexture, 256, 0, 256, 256, true);
		rulesTexture = TextureRegionFactory.extractFromTexture(iconOtherTexture, 0, 256, 256, 256, true);

		String undoredo_buttons = getResources().getString(R.string.def_undo_redo);
		resId = ResourceUtils.getNamedResourceId(this, "string", "undo_redo");
		if (resId > 0) {
			undoredo_buttons = getResources().getString(resId);
		}
		iconUndoRedoTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(iconUndoRedoTexture, this, undoredo_buttons, 0, 0);

		// Undo takes the two cells of the top row and redo the two of the bottom row; Button
		// receives both regions of each.
		undoTextures = new TextureRegion[2];
		undoTextures[0] = TextureRegionFactory.extractFromTexture(iconUndoRedoTexture, 0, 0, 256, 256, true);
		undoTextures[1] = TextureRegionFactory.extractFromTexture(iconUndoRedoTexture, 256, 0, 256, 256, true);

		redoTextures = new TextureRegion[2];
		redoTextures[0] = TextureRegionFactory.extractFromTexture(iconUndoRedoTexture, 0, 256, 256, 256, true);
		redoTextures[1] = TextureRegionFactory.extractFromTexture(iconUndoRedoTexture, 256, 256, 256, 256, true);

		SoundFactory.setAssetBasePath("mfx/");
		// A missing or unreadable sound asset is ignored and leaves that Sound field null.
		try {
			this.putcardSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "putcard.ogg");
		} catch (final IOException e) {}

		try {
			this.removeSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "remove.ogg");
		} catch (final IOException e) {}

		try {
			this.undoSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "undo.ogg");
		} catch (final IOException e) {}

		// Atlases and fonts only reach the GPU once handed to the texture and font managers;
		// regions created above draw nothing until then.
		mEngine.getTextureManager().loadTexture(iconOtherTexture);
		mEngine.getTextureManager().loadTexture(iconUndoRedoTexture);
		mEngine.getTextureManager().loadTexture(cardDeckTexture);
		mEngine.getTextureManager().loadTexture(fontMenuTexture);
		mEngine.getTextureManager().loadTexture(strokeFontTexture);
		mEngine.getTextureManager().loadTexture(backgroundTexture);
		mEngine.getTextureManager().loadTexture(cardBackgroundTexture);
		mEngine.getTextureManager().loadTexture(cardHoldersTexture);

		mEngine.getFontManager().loadFont(fontMenu);
		mEngine.getFontManager().loadFont(font);
	}

	@Override
	public Scene onLoadScene() {
		// Both maps are recreated because the scene and all card views are rebuilt here.
		hsCardSlots = new HashMap<CardSlotInterface, CardSlotView>();
		grid = new HashMap<Integer, int[]>();
		this.mEngine.registerUpdateHandler(new FPSLogger());
		this.scene = new CustomSceneView();
		// Touch areas are tested front to back so the card drawn on top gets the touch, and
		// binding keeps delivering move events to the touched card while it is dragged.
		super.scene.setOnAreaTouchTraversalFrontToBack();
		super.scene.setTouchAreaBindingEnabled(true);

		TextureRegion bgtrs[] = {backgroundTextureRegion};
		// Dithering is switched on when the background sprite first draws, which smooths gradient
		// banding.
		background = new CustomSprite(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, bgtrs) {
			@Override
			protected void onInitDraw(final GL10 pGL) {
				super.onInitDraw(pGL);
				GLHelper.enableDither(pGL);
			}
		};
		super.scene.setBackground(new SpriteBackground(background));

		Rectangle coloredRect;
		// Landscape puts the bar along the left edge, BUTTON_SIZE wide; portrait puts it along the
		// bottom, BUTTON_SIZE high.
		if (orientation == EngineOptions.ScreenOrientation.LANDSCAPE) {
			coloredRect = new Rectangle(0, 0, BUTTON_SIZE, CAMERA_HEIGHT);
		} else {
			coloredRect = new Rectangle(0, CAMERA_HEIGHT - BUTTON_SIZE, CAMERA_WIDTH, BUTTON_SIZE);
		}
		// Light grey at about one fifth opacity, so the background shows through the bar.
		coloredRect.setColor(0.8627451f, 0.8627451f, 0.8627451f, 0.21568628f);
		super.scene.attachChild(coloredRect);
		main_buttons = new LinkedHashMap<String, Button>();
		Button button = new Button(this, "undo", undoTextures);
		main_buttons.put(button.getTag(), button);
		button = new Button(this, "redo", redoTextures);
		main_buttons.put(button.getTag(), button);
		TextureRegion[] tr = new TextureRegion[1];
		tr[0] = menuTexture;
		button = new Button(this, "menu", tr);
		main_buttons.put(button.getTag(), button);
		tr = new TextureRegion[1];
		tr[0] = helpTexture;
		button = new Button(this, "help", tr);
		main_buttons.put(button.getTag(), button);
		tr = new TextureRegion[1];
		tr[0] = rulesTexture;
		button = new Button(this, "rules", tr);
		main_buttons.put(button.getTag(), button);

		// Buttons start at the bar's corner and advance by BUTTON_SIZE down (landscape) or right
		// (portrait); in portrait with CAMERA_HEIGHT 800 they sit at y = 704 with x = 0, 96, 192,
		// 288, 384.
		float x = coloredRect.getX();
		float y = coloredRect.getY();
		Iterator<Map.Entry<String, Button>> iterator = main_buttons.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Button> e = (Entry<String, Button>) iterator.next();
			String key = e.getKey();
			Button value = e.getValue();
			value.initSprite(x, y, BUTTON_SIZE, BUTTON_SIZE, value.getTextures(), value.getTag());
			if (orientation == EngineOptions.ScreenOrientation.LANDSCAPE) {
				y += BUTTON_SIZE;
			} else {
				x += BUTTON_SIZE;
			}
			CustomSprite sprite = value.getSprite();
			super.scene.registerTouchArea(sprite);
			super.scene.attachChild(sprite);
		}

		// Must run after the background sprite exists, since every menu scene uses it as its
		// backdrop.
		createMenuScenes();

		// A refresh interval of zero falls back to a 60 second period.
		if (ads_refresh == 0) {
			ads_refresh = 60;
		}
		super.scene.registerUpdateHandler(new TimerHandler(ads_refresh, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				showAdvertisement();
			}
		}));

		// The timer fires on the engine's update thread, so the interstitial call is handed to
		// runOnUiThreadDelayed with a 300 ms delay.
		super.scene.registerUpdateHandler(new TimerHandler(ads_interstial_refresh, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				ExFactory.runOnUiThreadDelayed(new Runnable() {
					@Override
					public void run() {
						showInterstitialAd(true);
					}
				}, 300);
			}
		}));

		// One-second repeating timer that advances the controller's game clock.
		super.scene.registerUpdateHandler(new TimerHandler(1, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				Holders.GameController.increaseTime();
			}
		}));

		// Startup: a saved session shows the Continue prompt; otherwise a state passed by intent
		// is loaded and played without clearing, and a missing or unreadable state starts a fresh
		// game that also wipes the saved state.
		if (canContinue) {
			scene.setChildScene(menuSceneContinue, false, true, true);
		} else {
			if (persistentState != null) {
				try {
					Holders.GameController.load(persistentState);
					newGameInit(false);
				} catch (IOException e1) {
					newGameInit(true);
				}
			} else {
				newGameInit(true);
			}
		}
		return super.scene;
	}

	@Override
	public void onLoadComplete() {}

	@Override
	public void clickButton(String tag) {
		// Undo, redo and help go to the controller; menu and rules are handled here; other tags do
		// nothing.
		if (tag.equals("undo") || tag.equals("redo") || tag.equals("help")) {
			Holders.GameController.buttonClicked(tag);
		} else if (tag.equals("menu")) {
			scene.setChildScene(menuSceneMain, false, true, true);
		} else if (tag.equals("rules")) {
			Intent intent = new Intent(this, Holders.ActivityFactoryResourcesInstance.getHelpGameActivityClass());
			startActivity(intent);
		}
	}

	private void createMenuScenes() {
		String game_main_menu_new = getResources().getString(R.string.game_main_menu_new);
		String game_main_menu_restart = getResources().getString(R.string.game_main_menu_restart);
		String game_main_menu_othergames = getResources().getString(R.string.game_main_menu_othergames);
		String game_main_menu_back = getResources().getString(R.string.game_main_menu_back);
		String game_main_menu_backbutton = getResources().getString(R.string.game_main_menu_backbutton);
		String game_main_menu_continue = getResources().getString(R.string.game_main_menu_continue);
		String win_game_title = getResources().getString(R.string.win_game_title);
		String win_game_new = getResources().getString(R.string.win_game_new);
		String win_game_backtomain = getResources().getString(R.string.win_game_backtomain);
		String game_over_title = getResources().getString(R.string.game_over_title);
		String game_over_restart = getResources().getString(R.string.game_over_restart);
		String game_over_quit = getResources().getString(R.string.game_over_quit);
		String game_main_menu_yes = getResources().getString(R.string.game_menu_yes);
		String game_main_menu_no = getResources().getString(R.string.game_menu_no);

		// Menu items are told apart by integer id in the shared listener below: 1 new, 4 restart,
		// 7 other games, 8 quit; 2/3, 5/6 and 9/10 are yes/no for those; 11/12 answer Continue;
		// 13/14 the win menu; -1 marks title rows.
		menuSceneMain = new MenuScene(camera);
		// Menu colors are split into 0..1 float channels for ColorMenuItemDecorator; alpha is
		// dropped.
		float reds = android.graphics.Color.red(color_menu_selected) / 255f;
		float greens = android.graphics.Color.green(color_menu_selected) / 255f;
		float blues = android.graphics.Color.blue(color_menu_selected) / 255f;
		float reduns = android.graphics.Color.red(color_menu_unselected) / 255f;
		float greenuns = android.graphics.Color.green(color_menu_unselected) / 255f;
		float blueuns = android.graphics.Color.blue(color_menu_unselected) / 255f;

		// One SpriteBackground instance is shared as the backdrop of every menu.
		SpriteBackground sbg = new SpriteBackground(background);
		LinkedHashMap<Integer, String> lm_main = new LinkedHashMap<Integer, String>();
		lm_main.put(1, game_main_menu_new);
		lm_main.put(4, game_main_menu_restart);
		lm_main.put(7, game_main_menu_othergames);
		lm_main.put(8, game_main_menu_back);
		fillMenu(menuSceneMain, lm_main, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		menuSceneMain.setBackgroundEnabled(true);
		menuSceneMain.setBackground(sbg);
		menuSceneMain.buildAnimations();

		MenuScene subMenuSceneNew = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_submenu_new = new LinkedHashMap<Integer, String>();
		lm_submenu_new.put(2, game_main_menu_yes);
		lm_submenu_new.put(3, game_main_menu_no);
		fillMenu(subMenuSceneNew, lm_submenu_new, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		subMenuSceneNew.setMenuAnimator(new SlideMenuAnimator());
		subMenuSceneNew.setBackground(sbg);
		subMenuSceneNew.buildAnimations();

		MenuScene subMenuSceneRestart = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_submenu_restart = new LinkedHashMap<Integer, String>();
		lm_submenu_restart.put(5, game_main_menu_yes);
		lm_submenu_restart.put(6, game_main_menu_no);
		fillMenu(subMenuSceneRestart, lm_submenu_restart, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		subMenuSceneRestart.setMenuAnimator(new SlideMenuAnimator());
		subMenuSceneRestart.setBackground(sbg);
		subMenuSceneRestart.buildAnimations();

		MenuScene subMenuSceneBack = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_submenu_back = new LinkedHashMap<Integer, String>();
		lm_submenu_back.put(9, game_main_menu_yes);
		lm_submenu_back.put(10, game_main_menu_no);
		fillMenu(subMenuSceneBack, lm_submenu_back, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		subMenuSceneBack.setMenuAnimator(new SlideMenuAnimator());
		subMenuSceneBack.setBackground(sbg);
		subMenuSceneBack.buildAnimations();

		menuSceneBackPressed = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_back = new LinkedHashMap<Integer, String>();
		lm_back.put(-1, game_main_menu_backbutton);
		lm_back.put(9, game_main_menu_yes);
		lm_back.put(10, game_main_menu_no);
		// Ids in this map get the unselected color for both states, so the title row never
		// highlights; id -1 falls to the listener's default and is not handled.
		HashMap<Integer, Integer> disitems = new HashMap<Integer, Integer>();
		disitems.put(-1, -1);
		fillMenu(menuSceneBackPressed, lm_back, disitems, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		menuSceneBackPressed.setBackgroundEnabled(true);
		menuSceneBackPressed.setBackground(sbg);
		menuSceneBackPressed.buildAnimations();

		menuSceneContinue = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_continue = new LinkedHashMap<Integer, String>();
		lm_continue.put(-1, game_main_menu_continue);
		lm_continue.put(11, game_main_menu_yes);
		lm_continue.put(12, game_main_menu_no);
		HashMap<Integer, Integer> disitems1 = new HashMap<Integer, Integer>();
		disitems1.put(-1, -1);
		fillMenu(menuSceneContinue, lm_continue, disitems1, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		menuSceneContinue.setBackgroundEnabled(true);
		menuSceneContinue.setBackground(sbg);
		menuSceneContinue.buildAnimations();

		menuSceneWinGame = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_wingame = new LinkedHashMap<Integer, String>();
		lm_wingame.put(-1, win_game_title);
		lm_wingame.put(13, win_game_new);
		lm_wingame.put(14, win_game_backtomain);
		HashMap<Integer, Integer> disitems2 = new HashMap<Integer, Integer>();
		disitems2.put(-1, -1);
		fillMenu(menuSceneWinGame, lm_wingame, disitems2, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		menuSceneWinGame.setBackgroundEnabled(true);
		menuSceneWinGame.setBackground(sbg);
		menuSceneWinGame.buildAnimations();

		menuSceneGameOver = new MenuScene(camera);
		LinkedHashMap<Integer, String> lm_gameover = new LinkedHashMap<Integer, String>();
		lm_gameover.put(-1, game_over_title);
		// The game-over menu reuses ids 5 and 9, so its buttons act exactly like restart-yes and
		// quit-yes.
		lm_gameover.put(5, game_over_restart);
		lm_gameover.put(9, game_over_quit);
		HashMap<Integer, Integer> disitems3 = new HashMap<Integer, Integer>();
		disitems3.put(-1, -1);
		fillMenu(menuSceneGameOver, lm_gameover, disitems3, fontMenu, reds, greens, blues, reduns, greenuns, blueuns);
		menuSceneGameOver.setBackgroundEnabled(true);
		menuSceneGameOver.setBackground(sbg);
		menuSceneGameOver.buildAnimations();

		MenuScene.IOnMenuItemClickListener listener = new MenuScene.IOnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClicked(MenuScene menu, IMenuItem item, float touchX, float touchY) {
				boolean handled = true;
				switch (item.getID()) {
				// Top-level entries open their yes/no submenu as a modal child of the main menu.
				case 1:
					menuSceneMain.setChildSceneModal(subMenuSceneNew);
					break;
				case 4:
					menuSceneMain.setChildSceneModal(subMenuSceneRestart);
					break;
				case 8:
					menuSceneMain.setChildSceneModal(subMenuSceneBack);
					break;
				// Every "No" closes both the scene's overlay and any submenu, then resets the
				// clicked menu.
				case 3:
				case 6:
				case 10:
					scene.clearChildScene();
					menuSceneMain.clearChildScene();
					menu.reset();
					break;
				// Declining Continue (12), a new game after winning (13) and confirming New (2)
				// all start a new game without carrying over the current state.
				case 12:
				case 13:
				case 2:
					newGame(false);
					scene.clearChildScene();
					menuSceneMain.clearChildScene();
					menu.reset();
					break;
				// Menus are cleared before the saved game is loaded so the board is visible when
				// play resumes.
				case 11:
					scene.clearChildScene();
					menuSceneMain.clearChildScene();
					menu.reset();
					continueGame();
					break;
				case 14:
				case 9:
					closeGame();
					break;
				// Restart passes true so the current game's state travels with the intent to the
				// load activity.
				case 5:
					newGame(true);
					scene.clearChildScene();
					menuSceneMain.clearChildScene();
					menu.reset();
					break;
				case 7:
					Intent intent = new Intent(GlobalGameActivity.this, Holders.ActivityFactoryResourcesInstance.getOtherGamesActivityClass());
					startActivity(intent);
					break;
				default:
					handled = false;
					break;
				}
				return handled;
			}
		};
		menuSceneMain.setOnMenuItemClickListener(listener);
		menuSceneBackPressed.setOnMenuItemClickListener(listener);
		menuSceneContinue.setOnMenuItemClickListener(listener);
		menuSceneWinGame.setOnMenuItemClickListener(listener);
		menuSceneGameOver.setOnMenuItemClickListener(listener);
		subMenuSceneRestart.setOnMenuItemClickListener(listener);
		subMenuSceneNew.setOnMenuItemClickListener(listener);
		subMenuSceneBack.setOnMenuItemClickListener(listener);
	}

	/**
	 * Overload for menus without title rows: passes a null set of non-highlighting ids.
	 */
	private void fillMenu(MenuScene menu, LinkedHashMap<Integer, String> lm_menu, Font font, float reds, float greens, float blues, float reduns, float greenuns,
			float blueuns) {
		fillMenu(menu, lm_menu, null, font, reds, greens, blues, reduns, greenuns, blueuns);
	}

	/**
	 * Each entry, in map order, becomes a text item wrapped in a color decorator whose first color
	 * is used when selected and the second when not; ids in selectedDisable get the unselected
	 * color twice.
	 */
	private void fillMenu(MenuScene menu, LinkedHashMap<Integer, String> lm_menu, HashMap<Integer, Integer> selectedDisable, Font font, float reds, float greens,
			float blues, float reduns, float greenuns, float blueuns) {
		Iterator<Entry<Integer, String>> itmain = lm_menu.entrySet().iterator();
		while (itmain.hasNext()) {
			Entry<Integer, String> e = (Entry<Integer, String>) itmain.next();
			IMenuItem item;
			if (selectedDisable != null && selectedDisable.containsKey(e.getKey())) {
				item = new ColorMenuItemDecorator(new TextMenuItem(e.getKey(), font, e.getValue()), reduns, greenuns, blueuns, reduns, greenuns, blueuns);
			} else {
				item = new ColorMenuItemDecorator(new TextMenuItem(e.getKey(), font, e.getValue()), reds, greens, blues, reduns, greenuns, blueuns);
			}
			// Standard alpha blending so the glyph edges blend over the menu backdrop.
			item.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			menu.addMenuItem(item);
		}
	}

	private void closeGame() {
		// isClosed is set before finish() so the pause that follows skips saving, and the saved
		// state is emptied so the next launch offers no Continue.
		isClosed = true;
		final Config config = Config.get();
		config.putString(R.string.savedstate, "");
		Holders.GameController.closeGame();
		finish();
	}

	private void newGameInit(boolean clearCards) {
		// Only a fresh deal wipes the saved state; false keeps the state just loaded and tells the
		// controller not to clear cards.
		if (clearCards) {
			final Config config = Config.get();
			config.putString(R.string.savedstate, "");
		}
		Holders.GameController.newGame(clearCards);
	}

	private void continueGame() {
		// Does nothing without a stored state; an unreadable state starts a fresh game instead.
		if (persistentState != null) {
			try {
				Holders.GameController.load(persistentState);
				Holders.GameController.continueGame();
			} catch (IOException e1) {
				Holders.GameController.newGame(true);
			}
		}
	}

	@Override
	public void initHolders() {
		// Both maps are emptied first so repeated calls do not keep views or rectangles of slots
		// that no longer exist.
		hsCardSlots.clear();
		grid.clear();
		ArrayList<HolderInterface> holders = Holders.GameController.getHolders();
		CustomSprite sprite;
		int index;
		for (final HolderInterface holder : holders) {
			// Each holder's starting rectangle is stored under its key; updateRectangle later
			// moves left/top to follow its top card.
			int Aligned[] = { holder.getX(), holder.getY(), (int) holder.getWidth(), (int) holder.getHeight() };
			grid.put(holder.getKey(), Aligned);
			for (CardSlotInterface cardSlot : holder.getCardSlots()) {
				// Slots flagged as not drawn and SLOT_NONE slots get no view and are absent from
				// hsCardSlots.
				if (!cardSlot.isDraw()) {
					continue;
				}
				index = 0;
				if (CardSlotType.SLOT_NONE != cardSlot.getType()) {
					TextureRegion[] pTexturesRegion = null;
					switch (cardSlot.getType()) {
					case SLOT_ALLCARDS:
						pTexturesRegion = new TextureRegion[1];
						pTexturesRegion[0] = cardAllHolderTextureRegion;
						break;
					// A card view gets its face at index 0 and the shared back at index 1; a
					// hidden card starts on index 1.
					case SLOT_CARD:
						pTexturesRegion = new TextureRegion[2];
						pTexturesRegion[0] = cardTextureRegionMap.get(cardSlot.getCard());
						pTexturesRegion[1] = cardBackgroundTextureRegion;
						if (cardSlot.isHideCard()) {
							index = 1;
						}
						break;
					case SLOT_DECK_EMPTY:
						pTexturesRegion = new TextureRegion[1];
						pTexturesRegion[0] = cardEmptyDeckHolderTextureRegion;
						break;
					case SLOT_EMPTY:
						pTexturesRegion = new TextureRegion[1];
						pTexturesRegion[0] = cardEmptyHolderTextureRegion;
						break;
					case SLOT_A_CARDS:
					case SLOT_K_CARDS:
					case SLOT_Q_CARDS:
					case SLOT_J_CARDS:
					case SLOT_10_CARDS:
					case SLOT_9_CARDS:
					case SLOT_8_CARDS:
					case SLOT_7_CARDS:
					case SLOT_6_CARDS:
					case SLOT_5_CARDS:
					case SLOT_4_CARDS:
					case SLOT_3_CARDS:
					// Rank-specific holders reuse the regions cut by the loop in onLoadResources,
					// looked up by the slot type's value.
					case SLOT_2_CARDS:
						pTexturesRegion = new TextureRegion[1];
						pTexturesRegion[0] = cardSlotHoldersTextureRegionMap.get(cardSlot.getType().getValue());
						break;
					default:
						break;
					}
					CardSlotView csv = new CardSlotView(this, holder, cardSlot, pTexturesRegion, index);
					sprite = csv.getSprite();
					super.scene.attachChild(sprite);
					hsCardSlots.put(csv.getCardSlot(), csv);
				}
			}
		}

		// Registers touch areas on the new top cards so they can be dragged.
		updateTopCards();
	}

	@Override
	public void updateHolderRectangle(int key, int left, int top, int width, int height) {
		// The key must already be in grid from initHolders; width and height are replaced as well.
		int arr[] = grid.get(key);
		arr[0] = left;
		arr[1] = top;
		arr[2] = width;
		arr[3] = height;
	}

	@Override
	public void updateHolderRectangle(int key, int left, int top) {
		// Moves only the rectangle's corner; width and height stay as stored.
		int arr[] = grid.get(key);
		arr[0] = left;
		arr[1] = top;
	}

	@Override
	public void resetActions(CardSlotView csv) {
		// Called when a move or animation finishes: input is enabled again, the given view loses
		// its selection, and top cards regain touch areas.
		isEnableActions = true;
		if (csv != null) {
			csv.release();
		}
		updateTopCards();
	}

	@Override
	public int getColorSelectedCard() {
		return color_selected_card;
	}

	@Override
	public int getColorAvailableMoveCard() {
		return color_availablemove_card;
	}

	@Override
	public void anyAction() {}

	@Override
	public CustomSceneView getScene() {
		return super.scene;
	}

	@Override
	public boolean isEnableActions() {
		return isEnableActions;
	}

	@Override
	public boolean tryToMove(CardSlotView csv, int pX1, int pY1) {
		CardSlotInterface csi = csv.getCardSlot();
		int width = (int) (csi.getWidth());
		int height = (int) (csi.getHeight());
		int pX2 = pX1 + width;
		int pY2 = pY1 + height;
		int selectedHolder = -1;
		int maxSquare = Integer.MIN_VALUE;

		Iterator<Map.Entry<Integer, int[]>> it = grid.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, int[]> es = it.next();
			int[] rect = es.getValue();
			int pX3 = rect[0];
			int pY3 = rect[1];
			int pX4 = pX3 + rect[2];
			int pY4 = pY3 + rect[3];
			int tx = Math.max(Math.min(pX2, pX4) - (Math.max(pX1, pX3)), 0);
			int ty = Math.max(Math.min(pY2, pY4) - (Math.max(pY1, pY3)), 0);
			int square = tx * ty;

			// Holders that do not touch the card are skipped; with no overlap at all
			// selectedHolder stays -1 and is passed to the controller as is.
			if (square == 0) {
				continue;
			}
			// Strict comparison keeps the first holder reached on equal area, and HashMap
			// iteration order decides which that is.
			if (square > maxSquare) {
				maxSquare = square;
				selectedHolder = es.getKey();
			}
		}

		L.d("tryToMove from : "+csi.getParentHolder()+ " to : "+selectedHolder);

		// Captured before the controller moves the card, since the move changes the slot's parent
		// holder.
		int previousHolder = csi.getParentHolder();
		CardSlotView previousCsv = null;
		if (-1 != selectedHolder) {
			// Holder keys are used directly as positions in the controller's holder list.
			HolderInterface hiSelected = Holders.GameController.getHolders().get(selectedHolder);
			if (hiSelected != null) {
				// The target's current top card is remembered because after a successful move it
				// is covered and must stop taking touches.
				previousCsv = hsCardSlots.get(hiSelected.getTop());
			}
		}

		if (Holders.GameController.tryToMove(previousHolder, selectedHolder)) {
			if (previousCsv != null) {
				CustomSprite cs = previousCsv.getSprite();
				if (cs != null) {
					super.scene.unregisterTouchArea(cs);
				}
			}

			// Both rectangles are recomputed so they follow the new top cards of the source and
			// target.
			updateRectangle(previousHolder);
			updateRectangle(selectedHolder);

			// After the move the slot's parent is the target holder, so the card snaps to that
			// holder's rectangle.
			int[] rect = grid.get(csi.getParentHolder());
			csv.getSprite().setPosition(rect[0], rect[1]);

			// Dropping back onto the same holder is accepted by the controller but plays no sound
			// and does not count as an action.
			if (previousHolder != selectedHolder) {
				if (isSound) {
					putcardSound.play();
				}
				csv.actionPerformed();
				csv.release();
				lastCardSlotView = null;
				Holders.GameController.actionPerformed();
			}
			csv.update();
			resetActions(null);
		} else {
			// A rejected drop sends the card back to its own holder's rectangle on a separate
			// thread, with input disabled until resetActions runs.
			int[] rect = grid.get(csi.getParentHolder());
			CardSlotAutoHomeAnimation anim = new CardSlotAutoHomeAnimation(GlobalGameActivity.this, csv, rect, isAnimation);
			isEnableActions = false;
			new Thread(anim).start();
			lastCardSlotView = null;
		}
		return true;
	}

	@Override
	public boolean tryToMoveByClick(CardSlotView csv, int posX, int posY) {
		boolean handled = true;
		L.d("tryToMoveByClick");
		// The first tap only selects (setLastCardSlotView); this handles a second tap. Tapping the
		// selected card again deselects it.
		if (lastCardSlotView != null) {
			if (csv.equals(lastCardSlotView)) {
				releaseLastCardSlotView();
				lastCardSlotView = null;
				return handled;
			} else {
				CardSlotInterface csi = lastCardSlotView.getCardSlot();
				// The move goes from the selected card's holder to the holder of the card just
				// tapped.
				int selectedHolder = csv.getCardSlot().getParentHolder();
				int[] selectedRect = grid.get(selectedHolder);
				int previousHolder = lastCardSlotView.getCardSlot().getParentHolder();

				if (selectedHolder != -1) {
					if (Holders.GameController.tryToMove(lastCardSlotView.getCardSlot().getParentHolder(), selectedHolder)) {

						if (selectedHolder != previousHolder) {

							updateRectangle(previousHolder);
							updateRectangle(selectedHolder);

							int[] rect = grid.get(selectedHolder);
							// The moved card is brought to the front and animated to the target
							// rectangle; the sound and the controller's actionPerformed run from
							// the listener when the animation reports done.
							lastCardSlotView.setHighest();
							CardSlotAutoHomeAnimation anim = new CardSlotAutoHomeAnimation(GlobalGameActivity.this, lastCardSlotView, rect, isAnimation);
							anim.addActionPerformedListener(new ActionPerformedInterface() {
								@Override
								public void doAction(CardSlotView csv, boolean append) {
									if (isSound)
										putcardSound.play();
									Holders.GameController.actionPerformed();
								}
							});

							isEnableActions = false;
							new Thread(anim).start();

							// The tapped card now lies under the moved one, so its touch area is
							// removed before top cards are registered again.
							CustomSprite cs = csv.getSprite();
							if (cs != null) {
								super.scene.unregisterTouchArea(cs);
							}

							updateTopCards();
							lastCardSlotView = null;
							return handled;
						}
					}
				}
			}
		}

		// False when nothing was selected, the move was rejected or both cards share a holder; the
		// selection is kept in those cases.
		return false;
	}

	@Override
	public void moveCardBegin(int src, int dst) {
		// Before a move the controller drives, input is disabled and the target's top card stops
		// taking touches since the moved card will cover it.
		isEnableActions = false;
		ArrayList<HolderInterface> holders = Holders.GameController.getHolders();
		CardSlotInterface csiSrc = holders.get(src).getTop();
		CardSlotView csvSrc = hsCardSlots.get(csiSrc);
		CardSlotInterface csiDst = holders.get(dst).getTop();
		CardSlotView csvDst = hsCardSlots.get(csiDst);
		if (csvSrc != null) {
			csvSrc.update();
		}
		if (csvDst != null) {
			CustomSprite cs = csvDst.getSprite();
			if (cs != null) {
				super.scene.unregisterTouchArea(cs);
			}
			csvDst.update();
		}
	}

	@Override
	public void moveCardEnd(int src, int dst, boolean overrideAnimation, float animation_duration) {
		boolean animate;
		// overrideAnimation forces an animated move even when the animation preference is off.
		if (overrideAnimation) {
			animate = true;
		} else {
			animate = isAnimation;
		}
		// The controller has already moved the card, so rectangles and both top views are
		// refreshed before animating.
		updateRectangle(src);
		updateRectangle(dst);
		ArrayList<HolderInterface> holders = Holders.GameController.getHolders();
		CardSlotInterface csiSrc = holders.get(src).getTop();
		CardSlotView csvSrc = hsCardSlots.get(csiSrc);
		CardSlotInterface csiDst = holders.get(dst).getTop();
		CardSlotView csvDst = hsCardSlots.get(csiDst);
		if (csvSrc != null) {
			csvSrc.update();
		}
		if (csvDst != null) {
			csvDst.update();
		}

		// The destination's new top is the moved card; it is raised and animated to the
		// destination rectangle for animation_duration, and its listener plays the sound and
		// reports the action.
		int selectedHolder = dst;
		int[] rect = grid.get(selectedHolder);
		if (selectedHolder != -1) {

			csvDst.setHighest();
			CardSlotAutoHomeAnimation anim = new CardSlotAutoHomeAnimation(GlobalGameActivity.this, csvDst, rect, animation_duration, animate);
			anim.addActionPerformedListener(new ActionPerformedInterface() {
				@Override
				public void doAction(CardSlotView csv, boolean append) {
					if (isSound)
						putcardSound.play();
					Holders.GameController.actionPerformed();
				}
			});

			isEnableActions = false;
			new Thread(anim).start();
			updateTopCards();
		}
	}

	@Override
	public void moveCardEnd(int src, int dst) {
		// Default: follow the animation preference with a duration of 250.
		moveCardEnd(src, dst, false, 250);
	}

	/**
	 * Registers touches on top cards without refreshing their images.
	 */
	public void updateTopCards() {
		updateTopCards(false);
	}

	@Override
	public void updateTopCards(boolean updateEach) {
		// The top card of every holder except SLOT_NONE tops gets its sprite registered as a touch
		// area; updateEach also refreshes each view first.
		ArrayList<HolderInterface> holders = Holders.GameController.getHolders();
		for (HolderInterface holder : holders) {
			CardSlotInterface csi = holder.getTop();
			if (csi.getType() == CardSlotType.SLOT_NONE) {
				continue;
			}
			CardSlotView csv = hsCardSlots.get(csi);
			if (csv != null) {
				if (updateEach) {
					csv.update();
				}
				CustomSprite sprite = csv.getSprite();
				if (sprite != null) {
					super.scene.registerTouchArea(sprite);
				}
			}
		}
	}

	@Override
	public void updateCards(final AbstractList<CardSlotInterface> cslist) {
		// Slots without a view are skipped; every other view redraws through globalupdate.
		for (CardSlotInterface csi : cslist) {
			CardSlotView csv = hsCardSlots.get(csi);
			if (csv != null) {
				csv.globalupdate();
			}
		}
	}

	@Override
	public void setLastCardSlotView(CardSlotView csv) {
		// Ignored while an animation runs; otherwise the previous selection is released before the
		// new card is marked.
		if (isEnableActions) {
			releaseLastCardSlotView();
			this.lastCardSlotView = csv;
			this.lastCardSlotView.setLast();
		}
	}

	public void releaseLastCardSlotView() {
		if (lastCardSlotView != null) {
			lastCardSlotView.release();
		}
	}

	@Override
	public void updateButtonEnabled(String button, boolean enabled) {
		// Calls that arrive before onLoadScene built the buttons, or with an unknown tag, are
		// ignored.
		if (main_buttons == null) {
			return;
		}
		Button btn = main_buttons.get(button);
		if (btn != null) {
			btn.setEnabled(enabled);
		}
	}

	@Override
	public void setTotalMoves(int total_moves) {
		if (!isShowMoves) {
			return;
		}
		// The counter text is created on first use, with room for the format applied to 10000, so
		// "%1$s" leaves five characters for the count.
		if (textStrokeTotalMoves == null) {
			textStrokeTotalMoves = new ChangeableText(showMovesPosition[0], showMovesPosition[1], font, String.format(showMovesFormat, total_moves), String.format(
					showMovesFormat, 10000).length());
			super.scene.attachChild(textStrokeTotalMoves);
		}
		textStrokeTotalMoves.setText(String.format(showMovesFormat, total_moves));
	}

	@Override
	public void setTotalTime(int total_time) {
		if (!isShowTime) {
			return;
		}

		// Seconds are split into hours, minutes and seconds, each zero-padded to two digits: 3725
		// gives 1 h, remainder 125, 2 min, 5 s, shown as "01:02:05".
		int hours = total_time / 3600;
		int i = total_time - hours * 3600;
		int minutes = i / 60;
		int seconds = i - minutes * 60;

		StringBuilder sb = new StringBuilder();
		if (hours < 10) {
			sb.append(0);
		}
		sb.append(hours);
		sb.append(":");
		if (minutes < 10) {
			sb.append(0);
		}
		sb.append(minutes);
		sb.append(":");
		if (seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);

		// Created on first use with room for the format applied to "999:999:999", eleven
		// characters with "%1$s".
		if (textStrokeTotalTime == null) {
			textStrokeTotalTime = new ChangeableText(showTimePosition[0], showTimePosition[1], font, String.format(showTimeFormat, sb.toString()), String.format(
					showTimeFormat, "999:999:999").length());
			super.scene.attachChild(textStrokeTotalTime);
		}
		textStrokeTotalTime.setText(String.format(showTimeFormat, sb.toString()));
	}

	@Override
	public void gameOver() {
		// Any open menu is cleared first so the result menu replaces it.
		scene.clearChildScene();
		scene.setChildScene(menuSceneGameOver, false, true, true);
	}

	@Override
	public void winGame() {
		scene.clearChildScene();
		scene.setChildScene(menuSceneWinGame, false, true, true);
	}

	@Override
	public void backlightCards(int src, int dst) {
		// Only one highlight runs at a time; the flag is cleared through
		// showBacklightInProcess(false).
		if (showBacklightInProcess) {
			return;
		}

		ArrayList<HolderInterface> holders = Holders.GameController.getHolders();
		CardSlotInterface csiSrc = holders.get(src).getTop();
		CardSlotView csvSrc = hsCardSlots.get(csiSrc);
		CardSlotInterface csiDst = holders.get(dst).getTop();
		CardSlotView csvDst = hsCardSlots.get(csiDst);
		// Both holders' top cards need views, otherwise nothing is highlighted.
		if (csvSrc == null || csvDst == null) {
			return;
		}

		CardSlotAvailableMoveAnimation csama = new CardSlotAvailableMoveAnimation(this, csvSrc, csvDst);
		showBacklightInProcess = true;
		new Thread(csama).start();
	}

	private void newGame(boolean isRestart) {
		// A new game goes through the load activity; for a restart the current state is encoded
		// under the same extra name that onCreate reads, and this activity then closes with its
		// saved state cleared.
		Intent intent = new Intent(this, Holders.ActivityFactoryResourcesInstance.getLoadActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isRestart) {
			try {
				String persistent = FlexBase64.encodeString(Holders.GameController.save(), false);
				intent.putExtra(GlobalLoadActivity.PERSISTENT_NAME, persistent);
			} catch (IOException e) {}
		}
		startActivity(intent);
		closeGame();
	}

	@Override
	public void showBacklightInProcess(boolean inProcess) {
		this.showBacklightInProcess = inProcess;
	}

	@Override
	public void undoredo() {
		// Only plays the undo sound, when sound is enabled.
		if (isSound) {
			undoSound.play();
		}
	}

	/**
	 * Moves a fanned holder's rectangle to its top card. The offset count is the top slot's index
	 * minus one, never below zero; landscape shifts X and portrait shifts Y by that many offsets,
	 * while HORZ_CROSS shifts X by one offset on odd counts only. A portrait holder with
	 * offsets[1] = 30 and top index 4 moves down 90.
	 */
	private void updateRectangle(int index) {
		ArrayList<HolderInterface> holders = Holders.GameController.getHolders();
		HolderInterface holder = holders.get(index);
		if (holder.getOrientation() != HolderOrientationType.NONE) {
			int[] offsets = holder.getOffsetOrientation();
			int curOffset = holder.getTop().getIndex() - 1;
			if (curOffset < 0) {
				curOffset = 0;
			}
			int X = holder.getX();
			int Y = holder.getY();

			L.d("updateRectangle index %d curOffset %d", index, curOffset);

			if (holder.getOrientation() == HolderOrientationType.LANDSCAPE) {
				X += offsets[0] * curOffset;
			} else if (holder.getOrientation() == HolderOrientationType.PORTRAIT) {
				Y += offsets[1] * curOffset;
			} else if (holder.getOrientation() == HolderOrientationType.HORZ_CROSS) {
				X += offsets[0] * (curOffset % 2);
			}
			updateHolderRectangle(index, X, Y);
		}
	}
}
