/*
 * Runs one game of a card-matching solitaire on AndEngine: cards sit in slots on several spheres,
 * and the player moves them into a row of card holders. onLoadResources reads the settings from
 * Config and loads textures, fonts and sounds. onLoadScene first calls initGame, which builds the
 * model, the Controller and the on-screen grid, and then builds the views from the model. The
 * Controller calls back into this activity through onChanged, onEmpty, onAffectedCardSlots,
 * onBackMoveCardSlot, onGameWin and onGameOver. Those callbacks start animations on worker
 * threads, and the animations block player input through a shared counter that beginAnimation and
 * endAnimation keep. Menus are child scenes over the game scene, and Back and Menu keys open and
 * close them.
 */
package com.privivio.brickspidersolitaire;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanlelin.cardgames.engine.utils.Config;
import com.privivio.brickspidersolitaire.game.GameModelsHolder;
import com.privivio.brickspidersolitaire.game.IGameModel;
import com.privivio.brickspidersolitaire.utils.Random;
import com.privivio.brickspidersolitaire.utils.SerialExecutor;
import com.privivio.brickspidersolitaire.view.Card;
import com.privivio.brickspidersolitaire.view.CardHolderView;
import com.privivio.brickspidersolitaire.view.CardSlotView;
import com.privivio.brickspidersolitaire.view.CardViewConvert;
import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.privivio.brickspidersolitaire.view.CustomSprite;
import com.privivio.brickspidersolitaire.view.IAnimationAvailableMove;
import com.privivio.brickspidersolitaire.view.ISceneParameters;
import com.privivio.brickspidersolitaire.view.SphereHolderView;
import com.privivio.brickspidersolitaire.view.TransparentBitmapTextureAtlasSource;
import com.privivio.spherespyder.controller.Controller;
import com.privivio.spherespyder.controller.OnCardSlotHolderChangedListener;
import com.privivio.spherespyder.controller.OnGameChangedListener;
import com.privivio.spherespyder.controller.StartpointProviderHolder;
import com.privivio.spherespyder.model.AvailableGo;
import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;
import com.privivio.spherespyder.model.Point;
import com.privivio.spherespyder.model.Sphere;
import com.privivio.spherespyder.model.SphereSpyderModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.animator.SlideMenuAnimator;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.scene.menu.item.TextMenuItem;
import org.anddev.andengine.entity.scene.menu.item.decorator.ColorMenuItemDecorator;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.font.StrokeFont;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.util.Debug;

import tiny.lib.misc.ExFactory;

public class GameActivity extends BaseActivity
		implements ISceneParameters,OnCardSlotHolderChangedListener,OnGameChangedListener{
	
	/**
	 * Game state for the current deal; initGame creates it fresh, and every view and callback
	 * reads cards, spheres and holders from it.
	 */
	private SphereSpyderModel spherespydermodel;
	/**
	 * Wraps the model and performs moves and undo; initGame registers this activity as both its
	 * slot-holder listener and its game listener.
	 */
	private Controller controller;
	private IGameModel gameModel;
	/**
	 * Holder count that GameModelsHolder derives from the field, suits and complexity settings, so
	 * it must be computed after those three are parsed.
	 */
	private int cardslotsholders;
	/**
	 * Parsed from the Config string with Integer.valueOf, which throws NumberFormatException if
	 * the stored value is not a whole number.
	 */
	private int field;
	private int suits;
	private int complexity;
	/**
	 * Shrinks the 71x96 card images for the grid: 71 * 0.67 truncates to 47 px wide and 96 * 0.67
	 * truncates to 64 px high.
	 */
	private float scale = 0.67f;
	/**
	 * Fixed logical resolution; all positions and the grid are in these 720x480 camera units,
	 * whatever the real screen size.
	 */
	private static final int CAMERA_WIDTH = 720;
	private static final int CAMERA_HEIGHT = 480;
	/**
	 * The card the player has currently marked; setLastCardSlotView and releaseLastCardSlotView
	 * keep at most one card marked at a time.
	 */
	private CardSlotView lastCardSlotView = null;
	private int color_selected_card;
	private int color_availablemove_card;
	/**
	 * Format resource with one numeric argument, filled with the model's total move count for the
	 * on-screen counter.
	 */
	private String total_moves_format;
	private ChangeableText textStroke;
	/**
	 * Filled in the order of getHolders() but looked up elsewhere by CardSlotHolder.getNumber(),
	 * so each holder's number must equal its position in this list.
	 */
	private ArrayList<CardHolderView> cardHolders = new ArrayList<CardHolderView>();
	/**
	 * Filled in the order of getGameSpheres() and looked up by Sphere.getNumber(), so sphere
	 * numbers must match list positions.
	 */
	private ArrayList<SphereHolderView> sphereHolders = new ArrayList<SphereHolderView>();
	/**
	 * Maps a Point offset to its screen cell as {left, top, right, bottom} in camera pixels;
	 * initGame fills it and card views return here on undo.
	 */
	private HashMap<Integer, int[]> grid = new HashMap<Integer, int[]>();
	private CustomSceneView mScene;
	/**
	 * Written by animation threads through endAnimation and read by touch handlers on other
	 * threads, so it is volatile.
	 */
	private volatile boolean isEnableActions = true;
	private final Object animationsLock = new Object();
	/**
	 * Number of animations that disable input and are still running; read and written only while
	 * holding animationsLock.
	 */
	private int runningAnimations = 0;
	/**
	 * When false, every animation skips its steps and jumps straight to the end position or face.
	 */
	private boolean isAnimation = true;
	private boolean isSound = true;
	private float FONT_SIZE = 24;
	private float FONT_SIZE_SPHERE = 32;
	private float FONT_SIZE_MENU = 48;
	
	private SerialExecutor executorCardOpen;
	/**
	 * Created lazily with four threads on the first card flip, so at most four flips run at once
	 * and the rest wait in its queue; onDestroy shuts it down.
	 */
	private ExecutorService poolCardOpen;
	
	private Camera mCamera;
	
	private BitmapTextureAtlas mCardDeckTexture;
	private BitmapTextureAtlas mCardBackgroundTexture;
	private BitmapTextureAtlas mIconHelpTexture;
	private BitmapTextureAtlas mIconBackTexture;
	/**
	 * Full-screen sprite with three background regions; switchActiveSphere picks one by sphere
	 * number mod 3, and all menus share it as their backdrop.
	 */
	private CustomSprite background;
	
	private BitmapTextureAtlas mBackground1Texture;
	private TextureRegion background1TextureRegion;
	
	private BitmapTextureAtlas mBackground2Texture;
	private TextureRegion background2TextureRegion;
	
	private BitmapTextureAtlas mBackground3Texture;
	private TextureRegion background3TextureRegion;
	
	private BitmapTextureAtlas mArrowTexture;
	private TextureRegion arrowTextureRegion;
	
	private BitmapTextureAtlas mTransparentTexture;
	private TextureRegion transparentTextureRegion;
	
	private BitmapTextureAtlas mCardHolderTexture;
	private TextureRegion holderTextureRegion;
	
	private BitmapTextureAtlas mSphereHolderTextureOn;
	private BitmapTextureAtlas mSphereHolderTextureOff;
	
	private BitmapTextureAtlas strokeFontTexture;
	private BitmapTextureAtlas strokeFontSphereSelectedTexture;
	private BitmapTextureAtlas strokeFontSphereUnselectedTexture;
	
	private BitmapTextureAtlas fontMenuTexture;
	
	private Font fontMenu;
	
	private Sound putcardSound;
	private Sound removeSound;
	private Sound undoSound;
	private Font font;
	private StrokeFont strokeFontSphereSelected;
	private StrokeFont strokeFontSphereUnselected;
	
	private String font_name;
	/**
	 * One 71x96 face region per Card value, cut from the deck atlas at that card's texture
	 * position.
	 */
	private HashMap<Card, TextureRegion> mCardTotextureRegionMap;
	/**
	 * Keys 0 to 4, each mapped to {off, on} regions; all five entries hold the same two regions,
	 * and a sphere numbered above 4 would get null.
	 */
	private HashMap<Integer,TextureRegion[]> mSphereTextureRegionMap;
	private int color_menu_selected;
	private int color_menu_unselected;
	private int color_sphere_holders;
	private int color_total_moves;
	private int color_sphere_holders_unselected;
	
	private TextureRegion cardIconHelpTextureRegion;
	private TextureRegion cardIconBackTextureRegion;
	private TextureRegion cardBackgroundTextureRegion;
	protected MenuScene menuSceneGameOver;
	private MenuScene menuSceneMain;
	private MenuScene menuSceneBackPressed;
	private MenuScene menuSceneWinGame;
	
	/**
	 * Icon sizes and positions computed in onLoadScene and reused by runHelpTips to place the tip
	 * arrow next to the undo icon.
	 */
	float heightIconHelpY;
	float widthIconHelpX;
	float heightIconBackMoveY;
	float widthIconBackMoveX;

	float posIconHelpY;
	float posIconBackMoveY;
	float posIconHelpX;
	float posIconBackMoveX;
	
	/**
	 * Number of the sphere whose cards are shown; switchActiveSphere hides the previous sphere's
	 * slots when this changes.
	 */
	private int selectedSphere = 0;
	/**
	 * Set before a hint animation thread starts and cleared when it ends; the help icon starts no
	 * new hint while it is true.
	 */
	private boolean showHelpMoveInProcess = false;
	/**
	 * Set by onGameWin so that each finishing empty animation notifies the waiting win handler.
	 */
	private boolean needSynchronized = false;
	/**
	 * Number of empty animations started but not finished; guarded by winGameSynchronizedObject
	 * and awaited by onGameWin.
	 */
	private int pendingEmptyAnimations = 0;
	private final Object winGameSynchronizedObject = new Object();
	
	/**
	 * Message that onPrepareDialog puts into the success dialog each time it is shown.
	 */
	private String dialogSuccessMessage;
	
	/**
	 * Tip arrows and texts from runHelpTips; anyAction hides them all on the next touch of an
	 * icon.
	 */
	private ArrayList<IEntity> alHints = new ArrayList<IEntity>();
	
    /**
     * Dialog IDs understood by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_PROGRESS = 0;
    static final int DIALOG_SUCCESS = 1;
    static final int DIALOG_FAILED = 2;
	
    @Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Only present after the first card flip; shutdown lets queued flip tasks finish but
		// accepts no new ones.
		if (this.poolCardOpen != null) this.poolCardOpen.shutdown();
		super.onDestroy();
	}
	
	@Override
	public Engine onLoadEngine() {
		// The camera covers exactly the fixed 720x480 logical area.
		this.mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		
		// FillResolutionPolicy stretches the camera area to fill the whole screen, ignoring the
		// aspect ratio.
		final BaseResolutionPolicy brp = new FillResolutionPolicy();
		
		// setNeedsSound takes isSound as it is at this moment; onLoadResources sets isSound from
		// Config, so the engine flag depends on which of the two runs first.
		final Engine engine = new Engine(new EngineOptions(true,EngineOptions.ScreenOrientation.LANDSCAPE, brp, this.mCamera).setNeedsSound(this.isSound));
		
		return engine;
	}
	
	@Override
	public void onLoadResources() {
		
		final Config config = Config.get();
		// Builds the asset name from the configured back, e.g. a stored value of 2 gives "bg2.png"
		// under gfx/.
		final String backcardName = "bg"+config.getString(R.string.cfg_gamecardback,R.string.def_gamecardback)+".png";
		final String carddeck_tiled = "carddeck_tiled"+config.getString(R.string.cfg_gamecardset,R.string.def_gamecardset)+".png";
		this.isAnimation = config.getBoolean(R.string.cfg_gameuseanimation,R.bool.def_gameuseanimation);
		
		this.isSound = config.getBoolean(R.string.cfg_gameplaysound,R.bool.def_gameplaysound);
		final String sfield = config.getString(R.string.cfg_field,R.string.def_field);
		this.field = Integer.valueOf(sfield);
		
		final String ssuits = config.getString(R.string.cfg_suits,R.string.def_suits);
		this.suits = Integer.valueOf(ssuits);
		
		final String scomplexity = config.getString(R.string.cfg_complexity,R.string.def_complexity);
		this.complexity = Integer.valueOf(scomplexity);
		
		// Must come after field, suits and complexity are parsed, since all three select the
		// holder count.
		this.cardslotsholders = GameModelsHolder.getGameModelCardSlotHolders(this.field,this.suits,this.complexity);
		
		// Layout of spheres, rows, columns and packs for the chosen field; initGame reads it.
		this.gameModel = GameModelsHolder.getGameModel(this.field);
		this.font_name = this.getResources().getString(R.string.font_name);
		
		this.color_availablemove_card = this.getResources().getColor(R.color.color_availablemove_card);
		this.color_selected_card = this.getResources().getColor(R.color.color_selected_card);
		
		
		this.color_menu_selected = this.getResources().getColor(R.color.color_menu_selected);
		this.color_menu_unselected = this.getResources().getColor(R.color.color_menu_unselected);
		this.color_sphere_holders = this.getResources().getColor(R.color.color_sphere_holders);
		this.color_total_moves = this.getResources().getColor(R.color.color_total_moves);
		this.color_sphere_holders_unselected = this.getResources().getColor(R.color.color_sphere_holders_unselected);
		
        // Every later createFromAsset name is resolved under gfx/ in the assets.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		
		// Atlas sides are powers of two; the region below uses only its 87x128 top-left part.
		this.mCardHolderTexture = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mCardHolderTexture, this, "backholder.png", 0, 0);
		
		this.holderTextureRegion = TextureRegionFactory.extractFromTexture(this.mCardHolderTexture, 0, 0, 87, 128,true );
		
		this.mBackground1Texture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBackground1Texture, this, "background-1.png", 0, 0);
		// Only the 768x512 left part of the 1024x512 atlas holds the picture.
		this.background1TextureRegion = TextureRegionFactory.extractFromTexture(this.mBackground1Texture, 0, 0, 768, 512,true );
		
		this.mBackground2Texture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBackground2Texture, this, "background-2.png", 0, 0);
		this.background2TextureRegion = TextureRegionFactory.extractFromTexture(this.mBackground2Texture, 0, 0, 768, 512,true );
		
		this.mBackground3Texture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBackground3Texture, this, "background-3.png", 0, 0);
		this.background3TextureRegion = TextureRegionFactory.extractFromTexture(this.mBackground3Texture, 0, 0, 768, 512,true );
		
		this.mSphereHolderTextureOn = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mSphereHolderTextureOn, this, "sign_on.png", 0, 0);
		this.mSphereHolderTextureOff = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mSphereHolderTextureOff, this, "sign_off.png", 0, 0);
		
		// Tiny 2x2 transparent texture; getTransparentTextureRegion hands it out to views.
		this.mTransparentTexture = new BitmapTextureAtlas(2, 2, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mTransparentTexture, this, "transparent.png", 0, 0);
		this.transparentTextureRegion = TextureRegionFactory.extractFromTexture(this.mTransparentTexture, 0, 0, 2, 2,true );
		
		// The menu font atlas is first filled with a 512x512 transparent bitmap placed at its
		// origin.
		TransparentBitmapTextureAtlasSource btas = 
				new TransparentBitmapTextureAtlasSource(512,512);
		this.fontMenuTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(this.fontMenuTexture, btas, 0, 0);
		
		this.strokeFontTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.strokeFontSphereSelectedTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		this.strokeFontSphereUnselectedTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        
        // font_name below is resolved under font/ in the assets.
        FontFactory.setAssetBasePath("font/");
        
        // Move-counter font: bold default typeface at FONT_SIZE, filled with color_total_moves and
        // outlined 2 px in black.
        this.font = new StrokeFont(this.strokeFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), FONT_SIZE, true, this.color_total_moves,2.0f,Color.BLACK);
        
        // Menu glyphs are drawn white so the ColorMenuItemDecorator tints can give them their
        // selected and unselected colours.
        this.fontMenu = FontFactory.createFromAsset(this.fontMenuTexture,this, this.font_name, this.FONT_SIZE_MENU,true, Color.WHITE);
        
        // The two sphere-label fonts differ only in fill colour: one for the selected sphere, one
        // for the others.
        this.strokeFontSphereSelected = new StrokeFont(this.strokeFontSphereSelectedTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), FONT_SIZE_SPHERE, true, this.color_sphere_holders,2.0f,Color.BLACK);
        this.strokeFontSphereUnselected = new StrokeFont(this.strokeFontSphereUnselectedTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), FONT_SIZE_SPHERE, true, this.color_sphere_holders_unselected,2.0f,Color.BLACK);
		
		this.mCardBackgroundTexture = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mCardBackgroundTexture, this, backcardName, 0, 0);
		// Card back region 91x128, used as index 0 of every card view.
		this.cardBackgroundTextureRegion = TextureRegionFactory.extractFromTexture(this.mCardBackgroundTexture, 0, 0, 91, 128,true );
		
		this.mIconHelpTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mIconHelpTexture, this, "help_icon.png", 0, 0);
		this.cardIconHelpTextureRegion = TextureRegionFactory.extractFromTexture(this.mIconHelpTexture, 0, 0, 256, 256,true );
		
		this.mIconBackTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mIconBackTexture, this, "back_icon.png", 0, 0);
		this.cardIconBackTextureRegion = TextureRegionFactory.extractFromTexture(this.mIconBackTexture, 0, 0, 256, 256,true );
		
		this.mArrowTexture = new BitmapTextureAtlas(64, 64, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mArrowTexture, this, "arrow.png", 0, 0);
		this.arrowTextureRegion = TextureRegionFactory.extractFromTexture(this.mArrowTexture, 0, 0, 64, 64,true );
		
		this.mCardDeckTexture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mCardDeckTexture, this, carddeck_tiled, 0, 0);
		
		this.mCardTotextureRegionMap = new HashMap<Card, TextureRegion>();
		
		// Each card face is a 71x96 tile at the position the Card value itself reports.
		for (final Card card : Card.values()) {
			
			final TextureRegion cardTextureRegion = TextureRegionFactory.extractFromTexture(this.mCardDeckTexture, card.getTexturePositionX() , card.getTexturePositionY(), 71, 96,true );
			this.mCardTotextureRegionMap.put(card, cardTextureRegion);
		}
		
		this.mSphereTextureRegionMap = new HashMap<Integer, TextureRegion[]>();
		
		final TextureRegion offRegion = TextureRegionFactory.extractFromTexture(this.mSphereHolderTextureOff, 0, 0, 256, 256,true );
		final TextureRegion onRegion = TextureRegionFactory.extractFromTexture(this.mSphereHolderTextureOn, 0, 0, 256, 256,true );
		
		// Spheres 0 to 4 all share the same off and on regions; a separate array is made for each
		// key.
		for (int i=0;i<5;i++) {
			final TextureRegion[] regions = new TextureRegion[2];
			regions[0] = offRegion;
			regions[1] = onRegion;
			
			this.mSphereTextureRegionMap.put(i, regions);
		}
        
        // Sound assets are resolved under mfx/.
        SoundFactory.setAssetBasePath("mfx/");
        
        try {
			// On IOException the sound field stays null and no error is shown.
			this.putcardSound = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "putcard.ogg");
		} catch (IOException e) {}
        
        try {
			this.removeSound = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "remove.ogg");
		} catch (IOException e) {}
        
        try {
			this.undoSound = SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "undo.ogg");
		} catch (IOException e) {}
        
		// Atlases and fonts must be loaded into the engine's managers before they can be drawn.
		this.mEngine.getTextureManager().loadTexture(this.strokeFontSphereSelectedTexture);
		this.mEngine.getTextureManager().loadTexture(this.strokeFontSphereUnselectedTexture);
		this.mEngine.getTextureManager().loadTexture(this.strokeFontTexture);
		this.mEngine.getTextureManager().loadTexture(this.fontMenuTexture);
		this.mEngine.getTextureManager().loadTexture(this.mArrowTexture);
		this.mEngine.getTextureManager().loadTexture(this.mBackground3Texture);
		this.mEngine.getTextureManager().loadTexture(this.mBackground2Texture);
		this.mEngine.getTextureManager().loadTexture(this.mBackground1Texture);
		this.mEngine.getTextureManager().loadTexture(this.mIconHelpTexture);
		this.mEngine.getTextureManager().loadTexture(this.mIconBackTexture);
		this.mEngine.getTextureManager().loadTexture(this.mCardBackgroundTexture);
		this.mEngine.getTextureManager().loadTexture(this.mCardDeckTexture);
		this.mEngine.getTextureManager().loadTexture(this.mCardHolderTexture);
		this.mEngine.getTextureManager().loadTexture(this.mSphereHolderTextureOn);
		this.mEngine.getTextureManager().loadTexture(this.mSphereHolderTextureOff);
		
		this.mEngine.getFontManager().loadFont(this.fontMenu);
		this.mEngine.getFontManager().loadFont(this.font);
		this.mEngine.getFontManager().loadFont(this.strokeFontSphereSelected);
		this.mEngine.getFontManager().loadFont(this.strokeFontSphereUnselected);
	}
	
	@Override
	public Scene onLoadScene() {
		
		// Runs first, because the views below read the model and the grid it creates.
		this.initGame();
		
		// Logs the frame rate through the engine's update loop.
		this.mEngine.registerUpdateHandler(new FPSLogger());
		
		this.mScene = new CustomSceneView();
		// Touches are offered to the front-most entity first, so a card lying over a holder gets
		// the touch before the holder.
		this.mScene.setOnAreaTouchTraversalFrontToBack();
		
		// Cleared so that building the scene again does not append a second set of views.
		this.cardHolders.clear();

		final ArrayList<CardSlotHolder> cshs = this.spherespydermodel.getHolders();
		
		for (final CardSlotHolder csh : cshs) {
			this.cardHolders.add(new CardHolderView(this,csh, this.holderTextureRegion));
		}
		
		final Sphere[] spheres = this.spherespydermodel.getGameSpheres();
		
        this.sphereHolders.clear();
		
		for (final Sphere sphere : spheres) {
			// Gives the sphere view its {off, on} regions and both label fonts, so it can draw
			// itself selected or not.
			final SphereHolderView shv = new SphereHolderView(this,sphere, this.mSphereTextureRegionMap.get(sphere.getNumber()),this.strokeFontSphereSelected,this.strokeFontSphereUnselected);
			
			this.sphereHolders.add(shv);
			
			final int iTotalCardSlots = sphere.getTotalcardslots();
			
			// Slots that return null are skipped, so a sphere view's card map has no entry for
			// empty offsets and lookups there return null.
			for (int l = 0;l<iTotalCardSlots;l++) {
				final CardSlot cs = sphere.getCardSlot(l);
				
				if (cs != null) {
					// Index 0 is the card back and index 1 the face; CardSlotOpenAnimation
					// switches between exactly these two indices.
					final TextureRegion[] tr = new TextureRegion[2];
			        
			        final Card pCard = CardViewConvert.getCardFromModel(cs.getCard());
			        
			        tr[1] = this.mCardTotextureRegionMap.get(pCard);
			        tr[0] = this.cardBackgroundTextureRegion;
			        
			        final CardSlotView csv = new CardSlotView(this,sphere, l, tr);
			        csv.updateInit();
			        
			        shv.addCardSlot(csv);
				}
			}
		}
        
        // Starts on sphere 0, which requires at least one sphere; an empty list would throw
        // IndexOutOfBoundsException here.
        this.selectedSphere = 0;
        this.sphereHolders.get(this.selectedSphere).setIsSelected(true);
        
        // Both icons take the size of a sphere view.
        this.widthIconHelpX = SphereHolderView.getSphereWidth();
        this.heightIconHelpY = SphereHolderView.getSphereHeight();
        this.widthIconBackMoveX = SphereHolderView.getSphereWidth();
        this.heightIconBackMoveY = SphereHolderView.getSphereHeight();
        
        // Stacks the undo icon above the help icon with a 4 px gap and a 1 px margin on each side;
        // with a height of 60 the undo icon sits at 480 - 60 - 60 - 6 = 354 and the help icon at
        // 480 - 60 - 2 = 418.
        this.posIconBackMoveY = CAMERA_HEIGHT - this.heightIconBackMoveY - this.heightIconHelpY - 4 - 1 - 1;
        this.posIconBackMoveX = 4;
        
        this.posIconHelpX = 4;
        this.posIconHelpY = CAMERA_HEIGHT - this.heightIconHelpY - 1 - 1;
        
        TextureRegion[] tr = new TextureRegion[]{this.cardIconHelpTextureRegion};
        // Shows a hint on release: a press hides the first-run tips and only arms the icon when
        // input is enabled, so a press made during an animation never triggers a hint.
        final CustomSprite spriteIconHelp = new CustomSprite(this.posIconHelpX, this.posIconHelpY,this.widthIconHelpX, this.heightIconHelpY, tr) {
        	boolean mGrabbed = false;
        	
        	@Override
        	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,float pTouchAreaLocalY) {
        		
        		switch (pSceneTouchEvent.getAction()) {
        		case TouchEvent.ACTION_DOWN:
        			anyAction();
        			if (isEnableActions) {
        				this.mGrabbed = true;
        			}
        			break;
        		case TouchEvent.ACTION_UP:
        			if (this.mGrabbed) {
        				this.mGrabbed = false;
        				
						// The move is picked as random(100) mod total; with 3 moves and a draw of
						// 47 the index is 47 % 3 = 2, the third value in the map's iteration
						// order.
						final HashMap<Integer, AvailableGo> availableGo = spherespydermodel.getAvailableGo();
        				final int total = spherespydermodel.getAvailableGoCount();
        				
        				if (total>0) {
            				final ArrayList<AvailableGo> ags = new ArrayList<AvailableGo>();
            				final Collection<AvailableGo> col = availableGo.values();
            				
            				ags.addAll(col);
            				
            				final int num = Random.random(100)%total;
            				
            				final AvailableGo ag = ags.get(num);
            				
            				final CardSlot cs = ag.getCs();
            				
            				final int number = ag.getSphereNumber();
            				
            				// The hint view is found by the sphere number and the slot's point
            				// offset; if that slot has no view, no hint is shown.
            				final SphereHolderView sphereview = sphereHolders.get(number);
            				final CardSlotView csv = sphereview.getCardslots().get(cs.getPoint().getOffset());
            				
            				if (csv != null && !showHelpMoveInProcess) {
            					// A shown hint counts as one move for the player.
            					final boolean bStarted = startShowHelpMove(csv,ag.getCshIndeces());
								
								if (bStarted) {
									spherespydermodel.incrementMoves();
								}
            				}

            				// Refreshes the move counter and clears any marked card; passing a
            				// null holder means no put-card sound plays.
            				onChanged(null, null);
        				}
        			}
        			break;
        		}
        		
        		// Every touch on the icon is consumed, so nothing behind it receives the event.
        		return true;
        	};
        };
        
        spriteIconHelp.setWidth(this.widthIconHelpX);
        spriteIconHelp.setHeight(this.heightIconHelpY);
        
        this.mScene.registerTouchArea(spriteIconHelp);
        this.mScene.attachChild(spriteIconHelp);
        
        tr = new TextureRegion[]{this.cardIconBackTextureRegion};
        
        // The undo icon uses the same press-then-release arming as the help icon, then asks the
        // controller to take back the last move.
        final CustomSprite spriteIconBackMove = new CustomSprite(this.posIconBackMoveX, this.posIconBackMoveY,this.widthIconBackMoveX, this.heightIconBackMoveY, tr) {
        	boolean mGrabbed = false;
        	
        	@Override
        	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
        			float pTouchAreaLocalX, float pTouchAreaLocalY) {
        		
        		switch (pSceneTouchEvent.getAction()) {
        		case TouchEvent.ACTION_DOWN:
        			anyAction();
        			if (isEnableActions) {
        				this.mGrabbed = true;
        			}
        			break;
        		case TouchEvent.ACTION_UP:
        			if (this.mGrabbed) {
        				this.mGrabbed = false;
        				
        				controller.lastGoReturn();

        			}
        			break;
        		}
        		
        		return true;
        	};
        };
        
        spriteIconBackMove.setWidth(this.widthIconBackMoveX);
        spriteIconBackMove.setHeight(this.heightIconBackMoveY);
        
        this.mScene.registerTouchArea(spriteIconBackMove);
        this.mScene.attachChild(spriteIconBackMove);

		this.total_moves_format = this.getResources().getString(R.string.total_moves);		
		
		// Placed 2 px right of the help icon at y 428; the capacity is the length of the counter
		// formatted with 10000, so counts up to five digits fit without reallocating.
		this.textStroke = new ChangeableText(this.posIconHelpX + this.widthIconHelpX + 2, 428,this.font, String.format(this.total_moves_format, 0),String.format(this.total_moves_format, 10000).length());
		
        this.mScene.attachChild(this.textStroke);
		
        // The three backgrounds are selected by index, which switchActiveSphere sets to the sphere
        // number mod 3.
        final TextureRegion[] bgtr = new TextureRegion[3];
        bgtr[0] = this.background1TextureRegion;
        bgtr[1] = this.background2TextureRegion;
        bgtr[2] = this.background3TextureRegion;
        
        // Created before the menus, since each menu reuses this sprite as its background.
        this.background = new CustomSprite(0,0,CAMERA_WIDTH,CAMERA_HEIGHT,bgtr);
		this.mScene.setBackground(new SpriteBackground(this.background));
		
		// With binding on, once an area takes ACTION_DOWN the later move and up events of that
		// touch go to the same area, even if the finger leaves it.
		this.mScene.setTouchAreaBindingEnabled(true);
		
		this.menuSceneGameOver = this.createMenuSceneGameOver();
		this.menuSceneMain = this.createMenuSceneMain();
		this.menuSceneBackPressed = this.createMenuSceneBackPressed();
		this.menuSceneWinGame = this.createMenuSceneWinGame();
        
		// Repeats every ads_refresh seconds on the engine's update thread.
		this.mScene.registerUpdateHandler(new TimerHandler(ads_refresh, true, new ITimerCallback() {

			public void onTimePassed(TimerHandler pTimerHandler) {
				showAdvertisement();
			}
		}));
		
		this.mScene.registerUpdateHandler(new TimerHandler(ads_interstial_refresh, true, new ITimerCallback() {

			public void onTimePassed(TimerHandler pTimerHandler) {
				// The timer runs on the engine thread, so the interstitial is posted to the UI
				// thread with a 300 ms delay.
				ExFactory.runOnUiThreadDelayed(new Runnable() {
					public void run() {
						showInterstitialAd(true);
					}
				}, 300);
			}
		}));
		
		return this.mScene;
	}
	
	public void onLoadComplete(){
	        // Shows the tips only on the first run and then stores false, so they appear once per
	        // install unless the setting is reset.
	        final Config config = Config.get();
	        
	        final boolean isFirstRun = config.getBoolean(R.string.cfg_isfirstrun,R.bool.def_isfirstrun);
	        
	        if (isFirstRun) {
	        	this.runHelpTips();
	        	config.putBoolean(R.string.cfg_isfirstrun, false);
	        }
	}
	
	protected void initGame() {
		
		this.spherespydermodel = new SphereSpyderModel();
		this.spherespydermodel.setCardSlotHolderCount(GameActivity.this.cardslotsholders);
		this.controller = new Controller(this.spherespydermodel, new StartpointProviderHolder());
		
		// If initModel or fillModel throws, the exception is only logged and setup continues with
		// whatever the model holds.
		try {
			controller.initModel(this.gameModel.getSpheres(), gameModel.getRows(), gameModel.getColumns(),gameModel.getPacks(), GameActivity.this.suits, gameModel.getStartpointscount() );
			controller.fillModel();
		} catch (final Exception ex) {
			Debug.e(ex);
		}
		
		// Listeners are added only after filling, so the initial deal is not reported through
		// onChanged or onEmpty.
		controller.addChangingListener(this);
		controller.addGameChangingListener(this);
		
		final int columns = this.spherespydermodel.getColumns();
		final int rows = this.spherespydermodel.getRows();
		
		// With scale 0.67 each cell is 47x64 px, and cells are 2 px apart.
		int card_width = (int)(this.scale * 71);
		int card_height = (int)(this.scale * 96);
		
		// Centres the grid: with 10 columns, startX = (720 - 49 * 10) >> 1 = 115; startY also
		// leaves getBottomOffset() px free, e.g. 4 rows give (480 - 66 * 4 - 70) >> 1 = 73.
		int startX = (this.getWidth() - (card_width + 2) * columns ) >> 1;
		int startY = (this.getHeight() - (card_height + 2) * rows - this.getBottomOffset() ) >> 1;
		
		for (int j=0;j<rows;j++) {
			for (int i=0;i<columns;i++) {
				// The grid key is the Point offset built from row, column and the model's count
				// per row, the same key that card views use to find their cell.
				final Point p = new Point(j,i,this.spherespydermodel.getNumberineachrow());
				final int[] rect = new int[4];
				
				rect[0] = (card_width + 2) * i + startX;
				rect[2] = rect[0] + card_width;
				
				rect[1] = (card_height + 2) * j + startY;
				rect[3] = rect[1] + card_height;
				
				this.grid.put(p.getOffset(), rect);
			}
		}
	}
	
	/**
	 * Fixed camera size and card scale exposed to the views for layout.
	 */
	public CustomSceneView getScene() { return this.mScene; };
	public int getWidth() {return CAMERA_WIDTH;};
	public int getHeight() {return CAMERA_HEIGHT;};
	public float getScale() { return this.scale; }
	
	public int getTotalCardSlotHolders() { return this.spherespydermodel.getCardSlotHolderCount(); }
	public int getTotalSpheres() { return this.spherespydermodel.getGameSpheres().length; }
	
	/**
	 * Shows a different sphere: clears the marked card, switches the background and deselects
	 * every other sphere view; it does not select the new one, so callers call setIsSelected(true)
	 * afterwards.
	 */
	public void switchActiveSphere(int number) {
		
		this.releaseLastCardSlotView();
		
		this.background.setIndex(number%3);
		
		for (final SphereHolderView shv : this.sphereHolders) {
			if (shv.getNumber() != number) {
				shv.setIsSelected(false);
			}
		}
		
		// Hides the old sphere's cards only when the sphere really changes, and must run before
		// selectedSphere is overwritten.
		if (this.selectedSphere!=number) {
			this.sphereHolders.get(this.selectedSphere).hideCardSlots();
		}
		
		this.selectedSphere = number;
	}
	
	/**
	 * Returns null for a point whose offset was not laid out by initGame.
	 */
	public int[] getGridRect(Point point) { return this.grid.get(point.getOffset());}
	
	public boolean isEnableActions() { return this.isEnableActions; }
	
	/**
	 * Each call must be matched by one endAnimation; a missing end leaves input disabled for good.
	 */
	private void beginAnimation() {
		synchronized (this.animationsLock) {
			this.runningAnimations++;
			this.isEnableActions = false;
		}
	}
	
	/**
	 * Input comes back only when the last overlapping animation ends; two running animations need
	 * two ends.
	 */
	private void endAnimation() {
		synchronized (this.animationsLock) {
			if (--this.runningAnimations == 0) this.isEnableActions = true;
		}
	}
	
	/**
	 * Height in camera pixels kept free at the bottom when initGame centres the grid.
	 */
	public int getBottomOffset() { return 70; }
	
	public Controller getController() {
		return this.controller;
	}
	
	public int getColorSelectedCard() {return this.color_selected_card;};
	
	/**
	 * Blocks input before the thread starts, so no touch can slip in between the start and the
	 * first frame.
	 */
	public void startAutoHomeMove(CardSlotView csv) {
		
		final CardSlotAutoHomeAnimation csa = new CardSlotAutoHomeAnimation(csv);
		
		GameActivity.this.beginAnimation();
		
		new Thread(csa).start();
	}
	
	/**
	 * Slides a card view back to its own grid cell, used when a move is undone.
	 */
	private class CardSlotAutoHomeAnimation implements Runnable {

		private final CardSlotView csv;
		
		public CardSlotAutoHomeAnimation(CardSlotView csv) { 
			this.csv = csv; 
		}

		/**
		 * Moves 1/25 of the distance per 20 ms step for 24 steps, then snaps to the cell; from x
		 * 100 to 350, dx is 10, x reaches 340 after 24 steps and is then set to 350.
		 */
		public void run() {
			
			if (this.csv!= null) {
				final CardSlot cs = this.csv.getCardSlot();
				
				if (cs!= null) {
					final int offset = cs.getPoint().getOffset();
					
					final int[] rect = GameActivity.this.grid.get(offset);
					
					if (GameActivity.this.isAnimation) {
						float x = this.csv.getPosX();
						float y = this.csv.getPosY();
						
						final float dx = (rect[0] - x) * 20 / 500;
						final float dy = (rect[1] - y) * 20 / 500;
						
						for (int i=0;i<(20 + 4);i++) {
							x += dx;
							y += dy;
							this.csv.setPosition(x, y);
							try {Thread.sleep(20);} catch (final InterruptedException e) {}
						}
					}
					
					this.csv.setPosition(rect[0], rect[1]);
					this.csv.resetClicks();
				}
			}
			
			// Runs even when the view or its slot is null, so the input counter stays balanced in
			// those cases.
			GameActivity.this.endAnimation();
		}
	}
	
	/**
	 * Finds the holder whose rectangle overlaps the given card rectangle the most; returns null
	 * when nothing overlaps.
	 */
	public CardHolderView getPlaceHolder(int pX1, int pY1,int width,int height) {
		
		final int pX2 = pX1 + width;
		final int pY2 = pY1 + height;
		
		CardHolderView placeHolder = null;
		int maxSquare = Integer.MIN_VALUE;
		
		for (final CardHolderView chv : this.cardHolders) {
			final int pX3 = chv.getPosX();
			final int pY3 = chv.getPosY();
			final int pX4 = chv.getPosX() + chv.getWidth();
			final int pY4 = chv.getPosY() + chv.getHeight();
			// Intersection width and height, clamped at zero; a card at 100..147 and a holder at
			// 120..207 overlap by min(147, 207) - max(100, 120) = 27 px.
			final int tx = Math.max(Math.min(pX2, pX4) - Math.max(pX1, pX3),0);
			final int ty = Math.max(Math.min(pY2, pY4) - Math.max(pY1, pY3),0);
			final int square = tx * ty;
			
			// Zero-area overlaps never qualify, and on a tie the earlier holder in the list keeps
			// the slot.
			if (square != 0 && square > maxSquare) {
				maxSquare = square;
				placeHolder = chv;
			}
		}

		return placeHolder;
	}
	
	/**
	 * Counts the animation under the win lock before its thread starts, so a following onGameWin
	 * always sees it as pending.
	 */
	public void onEmpty(CardSlotHolder csh, ArrayList<CardSlot> al) {
		
		final CardSlotEmptyAnimation csa = new CardSlotEmptyAnimation(csh,al);
		synchronized (this.winGameSynchronizedObject) {
			this.pendingEmptyAnimations++;
		}
		GameActivity.this.beginAnimation();
		
		if (this.isSound) this.removeSound.play();
		
		new Thread(csa).start();
	}
	
	/**
	 * Moves a group of removed cards off the table, one after another, starting from the holder
	 * they were taken from.
	 */
	private class CardSlotEmptyAnimation implements Runnable {

		private final CardSlotHolder csh;
		private final ArrayList<CardSlot> al;

		public CardSlotEmptyAnimation(CardSlotHolder csh, ArrayList<CardSlot> al) { 
			this.csh = csh;
			this.al = al; 
			
			// Reverses the caller's list in place, so the cards are handled in the opposite order
			// to the one given.
			Collections.reverse(this.al);
		}

		public void run() {
			// The target y of 485 lies below the 480 px camera height, so the cards end out of
			// view.
			final int destinationX = 324;
			final int destinationY = 485; 

			final CardHolderView chv = GameActivity.this.cardHolders.get(this.csh.getNumber());
			
			final int sX = chv.getPosX();
			final int sY = chv.getPosY();			
			
			final int totalNeed = 20;
			
			// The subtraction and division are integer arithmetic, truncated before conversion to
			// float; from x 600, (324 - 600) / 20 = -13 rather than -13.8.
			final float dx = (destinationX - sX)/totalNeed;
			final float dy = (destinationY - sY)/totalNeed;
			
			// Every card is first put on the holder's position, so all start the slide from the
			// same point.
			for (int k=0;k<this.al.size();k++) {
				final CardSlot cardSlot = this.al.get(k);
				
				final int number = cardSlot.getParent().getNumber();
				
				final SphereHolderView shv = GameActivity.this.sphereHolders.get(number);
				final CardSlotView csv = shv.getCardslots().get(cardSlot.getPoint().getOffset());
				csv.setPosition(sX, sY);
			}
			
			// Without animation, still pauses 100 ms so the stacked cards are seen before they
			// jump away.
			if (!GameActivity.this.isAnimation) {try {Thread.sleep(100);} catch (final InterruptedException e) {}}
			
			if (GameActivity.this.isAnimation) {
				
				int iNumbers = 1;
				// Frame count is max(10, n - 1) + 20 at 25 ms each; 13 cards give 32 frames, about
				// 0.8 s.
				final int globalTotalNeed = Math.max(10, this.al.size() - 1) + 20;
				
				for (int m=0;m<globalTotalNeed;m++) {
					for (int k=0;k<Math.min(iNumbers, this.al.size());k++) {
						final CardSlot cardSlot = this.al.get(k);
						
						final int number = cardSlot.getParent().getNumber();
						
						final SphereHolderView shv = GameActivity.this.sphereHolders.get(number);
						final CardSlotView csv = shv.getCardslots().get(cardSlot.getPoint().getOffset());
						
						if (csv!= null) {
							float x = csv.getPosX();
							float y = csv.getPosY();
							
							x += dx;
							y += dy;
							
							csv.setPosition(x, y);
						}
					}
					
					// One more card joins every second frame: card 0 moves from frame 0, card 1
					// from frame 3, card k from frame 2k + 1, which staggers the group.
					if (m!=0 && (m%2)==0) iNumbers++;
					
					try {Thread.sleep(25);} catch (final InterruptedException e) {}
					
				}
			}
			
			// Snaps every card to the target, which also covers cards that started late and had
			// too few frames.
			for (final CardSlot cardSlot : this.al) {
				final int number = cardSlot.getParent().getNumber();
				
				final SphereHolderView shv = GameActivity.this.sphereHolders.get(number);
				final CardSlotView csv = shv.getCardslots().get(cardSlot.getPoint().getOffset());
				
				if (csv!= null) {
					csv.setPosition(destinationX, destinationY);
				}
			}
			
			// Re-enables input first, then lowers the pending count and, if a win is waiting,
			// wakes it under the same lock.
			GameActivity.this.endAnimation();
			synchronized (GameActivity.this.winGameSynchronizedObject) {
				GameActivity.this.pendingEmptyAnimations--;
				if (GameActivity.this.needSynchronized) {
					try {GameActivity.this.winGameSynchronizedObject.notify();} catch (final IllegalStateException e) {}
				}
			}
		}
	}
	
	/**
	 * Refreshes the view of each slot the controller reports, looking it up by sphere number and
	 * point offset.
	 */
	public void onAffectedCardSlots(CardSlotHolder csh, ArrayList<CardSlot> al) {

		for (final CardSlot cs : al) {
			
			final Sphere sphere = cs.getParent();
			final int number = sphere.getNumber();
			final int cardslot = cs.getPoint().getOffset();
			
			final SphereHolderView sphereview = this.sphereHolders.get(number);
			
			final CardSlotView csv = sphereview.getCardslots().get(cardslot);
			
			csv.update();
		}
	}
	
	/**
	 * Runs after every move: clears the marked card and redraws the counter; the put-card sound
	 * plays only when a holder is given.
	 */
	public void onChanged(CardSlotHolder csh, CardSlot cs) {
		this.releaseLastCardSlotView();
		
		this.textStroke.setText(String.format(this.total_moves_format, this.spherespydermodel.getTotalMoves()));
		
		if (csh != null) {
			
			final int number = csh.getNumber();
			final CardHolderView view = this.cardHolders.get(number);
			
			if (this.isSound) this.putcardSound.play();
		}
	}
	
	/**
	 * Undo callback: switches to the sphere the card came from, selects it, plays the undo sound
	 * and slides the card back to its grid cell.
	 */
	public void onBackMoveCardSlot(CardSlotHolder csh, CardSlot cs) {
		final int number = cs.getParent().getNumber();
		
		final SphereHolderView shv = this.sphereHolders.get(number);
		
		this.switchActiveSphere(number);
		shv.setIsSelected(true);
		
		final CardSlotView csv = shv.getCardslots().get(cs.getPoint().getOffset());
		
		if (this.isSound) this.undoSound.play();
		
		this.startAutoHomeMove(csv);
	}
	
	public int getColorAvailableMoveCard() {
		return this.color_availablemove_card;
	}
	
	public void onGameWin() {
		
		// Must be set before waiting, so empty animations that finish during the wait send notify.
		this.needSynchronized = true;
		
		// wait until the empty animation notifies (or the timeout passes)
		synchronized (this.winGameSynchronizedObject) {
			// Waits while an empty animation is still running, for at most 10 s in total.
			final long end = System.currentTimeMillis() + 10000;
			long left;
			// The remaining time is recomputed after each wake-up, so a wake from another
			// finishing animation or a spurious wake still respects the overall limit; an
			// interrupt ends the wait early.
			while (this.pendingEmptyAnimations > 0 && (left = end - System.currentTimeMillis()) > 0) {
				try {this.winGameSynchronizedObject.wait(left);} catch (final InterruptedException e) {break;}
			}
		}
		
		// Closes any open menu first; with these flags the game scene keeps being drawn while the
		// win menu takes updates and touches.
		this.mScene.clearChildScene();
		this.mScene.setChildScene(this.menuSceneWinGame, false, true, true);
		
		this.saveScore();
	}
	
	/**
	 * Shows the game-over menu in place of any open menu.
	 */
	public void onGameOver() {
		this.mScene.clearChildScene();
		this.mScene.setChildScene(this.menuSceneGameOver, false, true, true);
	}
	
	/**
	 * Flip animations run on the shared pool without touching the input counter, so input stays
	 * enabled while cards turn.
	 */
	public void setCardOpenAnimation(CardSlotView csv,boolean b) {
		if (poolCardOpen == null) poolCardOpen = Executors.newFixedThreadPool(4);
		
		poolCardOpen.execute(new CardSlotOpenAnimation(csv,b));
	}
	
	/**
	 * Turns a card over by shrinking it horizontally, switching to face (1) or back (0), and
	 * widening it again.
	 */
	private class CardSlotOpenAnimation implements Runnable {

		private final CardSlotView csv;
		private final boolean open;

		public CardSlotOpenAnimation(CardSlotView csv,boolean open) { 
			this.csv = csv; 
			this.open = open; 
		}

		public void run() {
			
			if (GameActivity.this.isAnimation) {
				int iTotal = 15;
				
				for (int k=0;k<iTotal;k++) {
					// Width goes from 15/15 down to 1/15 over 15 steps of 10 ms; the second loop
					// grows it from 0 to 14/15 before the final 1.
					final float sdx = 1f/iTotal * (iTotal - k);
					this.csv.setScaleX(sdx);
					try {Thread.sleep(10);} catch (final InterruptedException e) {}
				}
				
				this.csv.setIndex((this.open)?1:0);
				
				for (int k=0;k<iTotal;k++) {
					final float sdx = 1f/iTotal * k;
					this.csv.setScaleX(sdx);
					try {Thread.sleep(10);} catch (final InterruptedException e) {}
				}
				
				this.csv.setScaleX(1f);
				
			} else {
				this.csv.setIndex((this.open)?1:0);
			}
		}
	}
	
	/**
	 * Starts the blinking hint from a card to the first listed holder; cshIndeces must hold at
	 * least one index, otherwise get(0) throws.
	 */
	private boolean startShowHelpMove(CardSlotView csv, ArrayList<Integer> cshIndeces) {
		boolean started = false;
		
		final CardSlot cs = csv.getCardSlot();
		
		if (cs!=null) {
			final Sphere sphere = cs.getParent();
			
			if (sphere != null) {
				final int number = sphere.getNumber();
				
				final int index = cshIndeces.get(0);
				
				final CardHolderView chv = this.cardHolders.get(index);
				
				IAnimationAvailableMove to = null;
				
				// If the holder already has a top card, that card blinks as the target; otherwise
				// the empty holder view itself blinks.
				final CardSlot csto = chv.getCardSlotHolder().getPeek();
				
				if (csto != null) {
					final SphereHolderView shv = this.sphereHolders.get(csto.getParent().getNumber());
					to = shv.getCardslots().get(csto.getPoint().getOffset());
				} else {
					to = chv;
				}
				
				final SphereHolderView shv = this.sphereHolders.get(number);
				
				// Brings the hinted card's sphere to the front before blinking it.
				this.switchActiveSphere(number);
				shv.setIsSelected(true);
				
				final CardSlotAvailableMoveAnimation csama = new CardSlotAvailableMoveAnimation(csv,to);
				
				// Set before the thread starts, so a second tap on the help icon cannot start a
				// second hint at the same time.
				showHelpMoveInProcess = true;
				new Thread(csama).start();
				
				started = true;
			}
		}
		
		return started;
	}
	
	/**
	 * Fades the card and its target down and back up, about 3 s each way; input is not blocked
	 * meanwhile.
	 */
	private class CardSlotAvailableMoveAnimation implements Runnable {

		private final CardSlotView csv;
		private final IAnimationAvailableMove to;

		private CardSlotAvailableMoveAnimation(CardSlotView csv,IAnimationAvailableMove chv) { 
			this.csv = csv; 
			this.to = chv; 
		}

		public void run() {
			
			int totalNeed  = 10;
			
			for (int k=0;k<totalNeed;k++) {
				
				// Alpha is (10 - k) * 128 / 10 + 128, e.g. 192 at k = 5; the second loop rises
				// from 128 in steps of 12.8 before being set to 255.
				this.csv.setAlpha(1f * (totalNeed - k) * 128 / (float)totalNeed + 128f);
				if (this.to != null) this.to.setAlpha(1f * (totalNeed - k) * 128 / (float)totalNeed + 128f);
				try {Thread.sleep(300);} catch (final InterruptedException e) {}
			}
			
			this.csv.setAlpha(128f);
			if (this.to != null) this.to.setAlpha(128f);
			
			for (int k=0;k<totalNeed;k++) {
				this.csv.setAlpha(1f * k * 128 / (float)totalNeed + 128f);
				if (this.to != null) this.to.setAlpha(1f * k * 128 / (float)totalNeed + 128f);
				try {Thread.sleep(300);} catch (final InterruptedException e) {}
			}
			
			this.csv.setAlpha(255f);
			if (this.to != null) this.to.setAlpha(255f);
			
			// Clearing the flag lets the help icon show the next hint.
			GameActivity.this.showHelpMoveInProcess = false;

		}
	}
	
	@Override
	public void onBackPressed() {
		
		// With a menu open, Back on the win menu closes the game, and on any other menu closes and
		// resets it; with no menu, Back opens the quit question.
		if (this.mScene.hasChildScene()) {	
			final Scene scene = this.mScene.getChildScene();
			
			if (scene instanceof MenuScene) {
				final MenuScene menuscene = (MenuScene)scene;
				
				if (menuscene == this.menuSceneWinGame) {
					this.closeGame(true);
				} else {
					this.mScene.clearChildScene();
					menuscene.reset();
				}
			}
		} else {
			this.mScene.setChildScene(this.menuSceneBackPressed, false, true, true);
		}

	}
	
	/**
	 * The Menu key toggles the main menu and reports the key as handled; other keys go to the base
	 * activity.
	 */
	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
		boolean handled = true;

		if(pKeyCode == KeyEvent.KEYCODE_MENU && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
			if(this.mScene.hasChildScene()) {
				final Scene scene = this.mScene.getChildScene();
				
				if (scene instanceof MenuScene) {
					final MenuScene menuscene = (MenuScene)scene;
					
					this.mScene.clearChildScene();
					menuscene.reset();
				}
			} else {
				/* Attach the menu. */
				this.mScene.setChildScene(this.menuSceneMain, false, true, true);
			}
		} else {
			handled = super.onKeyDown(pKeyCode, pEvent);
		}

		return handled;
	}
	
	/**
	 * Win menu: ID 0 is a title drawn in the unselected colour in both states, 3 shares the score
	 * and closes the game, 2 only closes.
	 */
	private MenuScene createMenuSceneWinGame() {
				
		final String win_game_title = this.getResources().getString(R.string.win_game_title);
		final String win_game_save_score = this.getResources().getString(R.string.win_game_save_score);
		final String win_game_share_score = this.getResources().getString(R.string.win_game_share_score);
		final String win_game_backtomain = this.getResources().getString(R.string.win_game_backtomain);
		
	    final MenuScene menuScene = new MenuScene(this.mCamera);
	    
	    final Font font = this.fontMenu;
	    // Colour channels are divided by 255 to get the 0..1 floats the decorator expects.
	    final float reds = Color.red(this.color_menu_selected) / 255f;
	    final float greens = Color.green(this.color_menu_selected) / 255f;
	    final float blues = Color.blue(this.color_menu_selected) / 255f;
	    
	    final float reduns = Color.red(this.color_menu_unselected) / 255f;
	    final float greenuns = Color.green(this.color_menu_unselected) / 255f;
	    final float blueuns = Color.blue(this.color_menu_unselected) / 255f;
	    
	    IMenuItem titleMenuItem = new ColorMenuItemDecorator(new TextMenuItem(0, font, win_game_title), reduns, greenuns, blueuns, reduns, greenuns, blueuns);
	    // Standard alpha blending so the text glyph edges mix with the background.
	    titleMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(titleMenuItem);
	    
	    IMenuItem shareMenuItem = new ColorMenuItemDecorator(new TextMenuItem(3, font, win_game_share_score), reds, greens, blues, reduns, greenuns, blueuns);
	    shareMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(shareMenuItem);
	    
	    IMenuItem backMenuItem = new ColorMenuItemDecorator(new TextMenuItem(2, font, win_game_backtomain), reds, greens, blues, reduns, greenuns, blueuns);
	    backMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(backMenuItem);
	    
	    menuScene.buildAnimations();
	    menuScene.setBackgroundEnabled(true);
	    
	    // Uses the game background sprite, so the menu shows the current sphere's picture.
	    final SpriteBackground sbg = new SpriteBackground(this.background);
	    menuScene.setBackground(sbg);
	    
	    menuScene.setOnMenuItemClickListener(new MenuScene.IOnMenuItemClickListener() {

	        public boolean onMenuItemClicked(final MenuScene ms, final IMenuItem imi, final float X, final float Y) {
	            boolean handled = true;
	            switch(imi.getID()) {

	                case 1:
	                    break;
	                case 2:
	                    closeGame(true);
	                    break;
	                case 3:
	                	shareScore();
	                	closeGame(true);
	                    break;
	                // Unknown IDs, including the title, return false so the click is not treated
	                // as handled.
	                default:
	                    handled = false;
	                    break;
	            }
	            return handled;
	        }

	    });
		
		return menuScene;
	}
	
	/**
	 * Game-over menu: 1 restarts through a new load activity, 2 closes the menu and resets it so
	 * the board stays visible.
	 */
	private MenuScene createMenuSceneGameOver() {
		
        final String gameoverTitle = this.getResources().getString(R.string.game_over_title);
        final String gameoverRestartYes = this.getResources().getString(R.string.game_over_restart_yes);
        final String gameoverRestartNo = this.getResources().getString(R.string.game_over_restart_no);
		
	    final MenuScene menuScene = new MenuScene(this.mCamera);
	    
	    final Font font = this.fontMenu;
	    final float reds = Color.red(this.color_menu_selected) / 255f;
	    final float greens = Color.green(this.color_menu_selected) / 255f;
	    final float blues = Color.blue(this.color_menu_selected) / 255f;
	    
	    final float reduns = Color.red(this.color_menu_unselected) / 255f;
	    final float greenuns = Color.green(this.color_menu_unselected) / 255f;
	    final float blueuns = Color.blue(this.color_menu_unselected) / 255f;
	    
	    IMenuItem titleMenuItem = new ColorMenuItemDecorator(new TextMenuItem(0, font, gameoverTitle), reduns, greenuns, blueuns, reduns, greenuns, blueuns);
	    titleMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(titleMenuItem);
	    
	    IMenuItem yesMenuItem = new ColorMenuItemDecorator(new TextMenuItem(1, font, gameoverRestartYes), reds, greens, blues, reduns, greenuns, blueuns);
	    yesMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(yesMenuItem);
	    
	    IMenuItem noMenuItem = new ColorMenuItemDecorator(new TextMenuItem(2, font, gameoverRestartNo), reds, greens, blues, reduns, greenuns, blueuns);
	    noMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(noMenuItem);
	    
	    menuScene.buildAnimations();
	    menuScene.setBackgroundEnabled(true);
	    
	    final SpriteBackground sbg = new SpriteBackground(this.background);
	    menuScene.setBackground(sbg);
	    
	    menuScene.setOnMenuItemClickListener(new MenuScene.IOnMenuItemClickListener() {

	        public boolean onMenuItemClicked(final MenuScene ms, final IMenuItem imi, final float X, final float Y) {
	            boolean handled = true;
	            switch(imi.getID()) {

	                case 1:
	                	restartGame();
	                    break;
	                case 2:
	                	mScene.clearChildScene();
	          	      	ms.reset();
	                    break;
	                default:
	                    handled = false;
	                    break;
	            }
	            return handled;
	        }

	    });
		
		return menuScene;
	}
	
	/**
	 * Main menu with two confirm submenus; IDs 1 and 4 open them, 2 and 5 confirm restart and
	 * quit, 3 and 6 cancel.
	 */
	private MenuScene createMenuSceneMain() {
		
        final String main_menu_restart = this.getResources().getString(R.string.main_menu_restart);
        final String main_menu_backtomain = this.getResources().getString(R.string.main_menu_backtomain);
        final String main_menu_yes = this.getResources().getString(R.string.main_menu_yes);
        final String main_menu_no = this.getResources().getString(R.string.main_menu_no);
		
	    final MenuScene menuScene = new MenuScene(this.mCamera);
	    
	    final Font font = this.fontMenu;
	    final float reds = Color.red(this.color_menu_selected) / 255f;
	    final float greens = Color.green(this.color_menu_selected) / 255f;
	    final float blues = Color.blue(this.color_menu_selected) / 255f;
	    
	    final float reduns = Color.red(this.color_menu_unselected) / 255f;
	    final float greenuns = Color.green(this.color_menu_unselected) / 255f;
	    final float blueuns = Color.blue(this.color_menu_unselected) / 255f;
	    
	    IMenuItem main_menu_restartMenuItem = new ColorMenuItemDecorator(new TextMenuItem(1, font, main_menu_restart), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_restartMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(main_menu_restartMenuItem);
	    
	    IMenuItem main_menu_backtomainMenuItem = new ColorMenuItemDecorator(new TextMenuItem(4, font, main_menu_backtomain), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_backtomainMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(main_menu_backtomainMenuItem);
	    
	    menuScene.setBackgroundEnabled(true);
	    
	    final SpriteBackground sbg = new SpriteBackground(this.background);
	    menuScene.setBackground(sbg);

	    menuScene.buildAnimations();
	    
	    //***********************************
	    final MenuScene subMenuSceneRestart = new MenuScene(this.mCamera);
	    
	    IMenuItem main_menu_yesMenuItem = new ColorMenuItemDecorator(new TextMenuItem(2, font, main_menu_yes), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_yesMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    subMenuSceneRestart.addMenuItem(main_menu_yesMenuItem);

	    IMenuItem main_menu_noMenuItem = new ColorMenuItemDecorator(new TextMenuItem(3, font, main_menu_no), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_noMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    subMenuSceneRestart.addMenuItem(main_menu_noMenuItem);

	    // The submenus slide in, while the main menu keeps the default animator.
	    subMenuSceneRestart.setMenuAnimator(new SlideMenuAnimator());
	    subMenuSceneRestart.setBackground(sbg);
	    subMenuSceneRestart.buildAnimations();
	    
	    //***********************************
	    final MenuScene subMenuSceneBackToMainMenu = new MenuScene(this.mCamera);
	    
	    IMenuItem main_menu_yesMenuItem1 = new ColorMenuItemDecorator(new TextMenuItem(5, font, main_menu_yes), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_yesMenuItem1.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    subMenuSceneBackToMainMenu.addMenuItem(main_menu_yesMenuItem1);

	    IMenuItem main_menu_noMenuItem1 = new ColorMenuItemDecorator(new TextMenuItem(6, font, main_menu_no), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_noMenuItem1.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    subMenuSceneBackToMainMenu.addMenuItem(main_menu_noMenuItem1);

	    subMenuSceneBackToMainMenu.setMenuAnimator(new SlideMenuAnimator());
	    subMenuSceneBackToMainMenu.setBackground(sbg);
	    subMenuSceneBackToMainMenu.buildAnimations();
	    
	    // One listener serves all three scenes; every item ID is distinct across them, so the
	    // switch can tell the items apart. ms is the scene that was clicked.
	    final MenuScene.IOnMenuItemClickListener listener = new MenuScene.IOnMenuItemClickListener() {

	        public boolean onMenuItemClicked(final MenuScene ms, final IMenuItem imi, final float X, final float Y) {
	            boolean handled = true;
	            switch(imi.getID()) {

	                case 1:
	                	menuScene.setChildSceneModal(subMenuSceneRestart);
	                    break;
	                case 2:
	                	restartGame();
	                    break;
	                case 3:
	          	      	mScene.clearChildScene();
	          	      	// Cancelling removes both the game's child menu and the submenu over it,
	          	      	// then resets the clicked scene so it animates in fresh next time.
	          	      	menuScene.clearChildScene();
	                    ms.reset();
	                    break;
	                case 4:
	          	      	menuScene.setChildSceneModal(subMenuSceneBackToMainMenu);
	          	      	break;
	                case 5:
	                   closeGame();
	          	      	break;
	                case 6:
	          	      	mScene.clearChildScene();
	          	      	menuScene.clearChildScene();
	                    ms.reset();
	          	      	break;
	                default:
	                    handled = false;
	                    break;
	            }
	            return handled;
	        }

	    };
	    
	    menuScene.setOnMenuItemClickListener(listener);
	    subMenuSceneRestart.setOnMenuItemClickListener(listener);
	    subMenuSceneBackToMainMenu.setOnMenuItemClickListener(listener);
		
		return menuScene;
	}
	
	/**
	 * Quit question shown on Back: 4 is the question text and does nothing, 5 closes the game, 6
	 * returns to play.
	 */
	private MenuScene createMenuSceneBackPressed() {
		
        final String main_menu_backtomain_ask = this.getResources().getString(R.string.main_menu_backtomain_ask);
        final String main_menu_yes = this.getResources().getString(R.string.main_menu_yes);
        final String main_menu_no = this.getResources().getString(R.string.main_menu_no);
		
	    final MenuScene menuScene = new MenuScene(this.mCamera);
	    
	    final Font font = this.fontMenu;
	    final float reds = Color.red(this.color_menu_selected) / 255f;
	    final float greens = Color.green(this.color_menu_selected) / 255f;
	    final float blues = Color.blue(this.color_menu_selected) / 255f;
	    
	    final float reduns = Color.red(this.color_menu_unselected) / 255f;
	    final float greenuns = Color.green(this.color_menu_unselected) / 255f;
	    final float blueuns = Color.blue(this.color_menu_unselected) / 255f;
	    
	    IMenuItem main_menu_backtomainMenuItem = new ColorMenuItemDecorator(new TextMenuItem(4, font, main_menu_backtomain_ask), reduns, greenuns, blueuns, reduns, greenuns, blueuns);
	    main_menu_backtomainMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(main_menu_backtomainMenuItem);
	    
	    IMenuItem main_menu_yesMenuItem = new ColorMenuItemDecorator(new TextMenuItem(5, font, main_menu_yes), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_yesMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(main_menu_yesMenuItem);
	    
	    IMenuItem main_menu_noMenuItem = new ColorMenuItemDecorator(new TextMenuItem(6, font, main_menu_no), reds, greens, blues, reduns, greenuns, blueuns);
	    main_menu_noMenuItem.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	    menuScene.addMenuItem(main_menu_noMenuItem);
	    
	    menuScene.setBackgroundEnabled(true);
	    
	    final SpriteBackground sbg = new SpriteBackground(this.background);
	    menuScene.setBackground(sbg);

	    menuScene.buildAnimations();
	    
	    
	    final MenuScene.IOnMenuItemClickListener listener = new MenuScene.IOnMenuItemClickListener() {

	        public boolean onMenuItemClicked(final MenuScene ms, final IMenuItem imi, final float X, final float Y) {
	            boolean handled = true;
	            switch(imi.getID()) {

	                case 4:
	                    break;
	                case 5:
	                   closeGame();
	          	      	break;
	                case 6:
	          	      	mScene.clearChildScene();
	          	      	menuScene.clearChildScene();
	                    ms.reset();
	          	      	break;
	                default:
	                    handled = false;
	                    break;
	            }
	            return handled;
	        }

	    };
	    
	    menuScene.setOnMenuItemClickListener(listener);
		
		return menuScene;
	}
	
	/**
	 * Restarts by launching the load activity in a new task and finishing this one, so the next
	 * game gets a fresh activity and model.
	 */
	private void restartGame(){
		final Intent intent = new Intent(this, LoadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		this.startActivity(intent);
		finish();
	}
	
	private void closeGame(){
		this.closeGame(false);
	}

	/**
	 * Ends the activity in both the normal and the winning case.
	 */
	private void closeGame(boolean isWin){
		
		finish();
	}
	
	private void saveScore(){
	}
	
	/**
	 * Managed dialogs are created once and reused, so the success message is set here each time
	 * the dialog is shown, not at creation.
	 */
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
        if (id == DIALOG_SUCCESS) {
            AlertDialog alertDialog = ((AlertDialog) dialog);
            alertDialog.setMessage(this.dialogSuccessMessage);
        }
        
        if (id != DIALOG_PROGRESS) {
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
				}
			});
        }
    }

    /**
     * Returns null for an unknown ID; ProgressDialog.show also shows the progress dialog right
     * away.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_PROGRESS:
            	dialog =  ProgressDialog.show(this, "", getString(R.string.submitting_your_score));
                break;

            case DIALOG_SUCCESS:
                dialog =
                        new AlertDialog.Builder(this).setMessage("").setTitle(R.string.scoreloop).setIcon(
                                getResources().getDrawable(R.drawable.sl_icon_badge)).setPositiveButton(
                                R.string.awesome, null).create();
                break;

            case DIALOG_FAILED:
                dialog =
                        new AlertDialog.Builder(this).setMessage(R.string.score_submit_error).setPositiveButton(
                                R.string.too_bad, null).create();
                break;
        }
        return dialog;
    }
	
	/********************************************************************************
	 *  Share Score
	 *********************************************************************************/
	
	private void shareScore() {
		// Builds a plain-text share message from the settings and the move count and opens the
		// system chooser.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		final HashMap<Integer,String> fields = new HashMap<Integer, String>();
		fields.put(0,this.getString(R.string.win_game_share_score_field0));
		fields.put(1,this.getString(R.string.win_game_share_score_field1));
		fields.put(2,this.getString(R.string.win_game_share_score_field2));
		
		final HashMap<Integer,String> suits = new HashMap<Integer, String>();
		suits.put(1,this.getString(R.string.win_game_share_score_suits1));
		suits.put(2,this.getString(R.string.win_game_share_score_suits2));
		suits.put(4,this.getString(R.string.win_game_share_score_suits4));
		
		final HashMap<Integer,String> complexity = new HashMap<Integer, String>();
		complexity.put(0,this.getString(R.string.win_game_share_score_complexity0));
		complexity.put(1,this.getString(R.string.win_game_share_score_complexity1));
		
		final int totalMoves = this.spherespydermodel.getTotalMoves();
		
		final String win_game_share_score_format = this.getString(R.string.win_game_share_score_format);
		
		// Map lookups return null for values not listed (fields 0 to 2, suits 1, 2 and 4,
		// complexity 0 and 1), and String.format then writes "null" into the text.
		final String text = String.format(win_game_share_score_format, fields.get(this.field),this.suits,suits.get(this.suits),complexity.get(this.complexity),totalMoves);
		
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.win_game_share_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		// Needed because the chooser may be started from a context without an activity task.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.win_game_share_title)));
	}
	
	/********************************************************************************
	 *  END Share Score
	 *********************************************************************************/

	public TextureRegion getTransparentTextureRegion() {
		return this.transparentTextureRegion;
	}

	/**
	 * Moves the marked card to the given holder if the controller allows it, then animates the
	 * card there; returns false when no card is marked, the holder is null or the move is refused.
	 */
	public boolean tryToMoveByClick(CardHolderView chv) {
		
		boolean moved = false;
		
		if (this.lastCardSlotView != null && chv != null) {
		
			final CardSlotHolder csh = chv.getCardSlotHolder();
			
			// move releases the selection, so the card is kept here for the animation.
			final CardSlotView csv = this.lastCardSlotView;
			final CardSlot cardslot = csv.getCardSlot();
			
			if (cardslot!=null) {
				boolean istry = this.controller.tryMove(cardslot, csh);
				boolean isok = false;
				
				if (istry) {
					this.controller.move(cardslot, csh);
					
					final CustomSceneView scene = this.getScene();
					// Raises the card above all other entities so it slides over the board rather
					// than under it.
					scene.setHighestDepth(csv.getEntity());
					
					final CardSlotAutoMoveAnimation csa = new CardSlotAutoMoveAnimation(chv,csv);
					// Input stays disabled until this and any other running animation finish.
					GameActivity.this.beginAnimation();
					new Thread(csa).start();
					
					this.releaseLastCardSlotView();
					
					isok = true;
				}
				
				moved = isok;
			}
		}
		
		return moved;
	}

	/**
	 * Unmarks the previous card before marking the new one; csv must not be null, since setLast is
	 * called on it.
	 */
	public void setLastCardSlotView(CardSlotView csv) {
		this.releaseLastCardSlotView();
		
		this.lastCardSlotView = csv;
		this.lastCardSlotView.setLast();
	}
	
	/**
	 * Safe to call with nothing marked; it always leaves the field null.
	 */
	public void releaseLastCardSlotView() {
		if (this.lastCardSlotView != null) this.lastCardSlotView.release();
		this.lastCardSlotView = null;
	}

	/**
	 * Slides a moved card onto its holder with the same 24 steps of 1/25 of the distance as the
	 * home animation, then snaps to the holder's corner.
	 */
	private class CardSlotAutoMoveAnimation implements Runnable {

		private final CardSlotView csv;
		private final CardHolderView chv;
		
		private CardSlotAutoMoveAnimation(CardHolderView chv,CardSlotView csv) { 
			this.csv = csv; 
			this.chv = chv;
		}

		public void run() {
			
			if (GameActivity.this.isAnimation) {
				float x = this.csv.getPosX();
				float y = this.csv.getPosY();
				
				final float dx = (this.chv.getPosX() - x) * 20 / 500;
				final float dy = (this.chv.getPosY() - y) * 20 / 500;
				
				for (int i=0;i<(20 + 4);i++) {
					x += dx;
					y += dy;
					this.csv.setPosition(x, y);
					try {Thread.sleep(20);} catch (final InterruptedException e) {}
				}
			}
			
			this.csv.setPosition(this.chv.getPosX(), this.chv.getPosY());
			
			GameActivity.this.endAnimation();
		}
	}

	/**
	 * Tries the holders in list order, and the first that accepts the marked card gets it.
	 */
	public boolean tryToMoveByDoubleClick() {
		
		boolean moved = false;
		
		for (final CardHolderView chv : this.cardHolders) {
			if (tryToMoveByClick(chv)) { 
				moved = true; 
				break;
			}
		}
		
		return moved;
	}
	
	/**
	 * Plays automatically: each pass scans every slot of every sphere and makes at most one move,
	 * of the first card with free power 0 that the controller accepts, then waits 100 ms.
	 */
	private void processDebug() {
		int total = 100;
		
		// Stops when no move is available or when a pass counts two or fewer cards still in slots.
		while (total>2) {
		
			boolean moveOccured = false;
			
			total = 0;
			
			if (this.spherespydermodel.getAvailableGoCount() == 0) break;
			
			for (int i=0;i<this.sphereHolders.size();i++) {
				final SphereHolderView sphereview = this.sphereHolders.get(i);
				// Relies on sphere view i and model sphere i being the same sphere.
				final Sphere sphere = this.spherespydermodel.getGameSpheres()[i];
				
				for (int j=0;j<sphere.getSlots().length;j++) {
					final CardSlot cs = sphere.getSlots()[j];
					
					if (cs!=null) {
						total++;
						
						for (final CardHolderView chv : this.cardHolders) {
							
							final CardSlotHolder csh = chv.getCardSlotHolder();
							
							if (cs.getFreePower() ==0 && this.controller.tryMove(cs, csh) && !moveOccured) {
								final CardSlotView csv = sphereview.getCardslots().get(cs.getPoint().getOffset());
								this.setLastCardSlotView(csv);
								this.tryToMoveByClick(chv);
								moveOccured = true;
								
								try {Thread.sleep(100);} catch (final InterruptedException e) {}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Puts three tips on screen: an arrow and text by sphere view 1, by holder 1 and by the undo
	 * icon; each entity goes into alHints so the next icon press hides it.
	 */
	private void runHelpTips(){
		final TextureRegion[] tr = new TextureRegion[]{this.arrowTextureRegion};
		
		final int arrowWidth = 54;
		final int arrowHeight = 54;
		
		final int fontsize = 24;
		
        final String helptips_switch = this.getString(R.string.helptips_switch);
        final String helptips_movecards = this.getString(R.string.helptips_movecards);
        final String helptips_backmove = this.getString(R.string.helptips_backmove);
		
		//hint 1
		if (this.sphereHolders.size()>1) {
			final SphereHolderView shv = this.sphereHolders.get(1);
			
			int posx = shv.getPosX() + shv.getWidth() + 2;
			// Puts the arrow's bottom edge at the sphere view's vertical middle.
			int posy = shv.getPosY() + (shv.getHeight() >> 1) - arrowHeight;
			
			final CustomSprite spriteArrow = new CustomSprite(posx,posy, arrowWidth , arrowHeight, tr) ;
			
			this.mScene.attachChild(spriteArrow);
			
			this.alHints.add(spriteArrow);
			
			spriteArrow.setRotation(-135f);
			
			final Text text_helptips_switch = new Text(posx + arrowWidth,posy - fontsize,this.strokeFontSphereSelected,helptips_switch);
			
			this.mScene.attachChild(text_helptips_switch);
			
			this.alHints.add(text_helptips_switch);
		}

		//hint 2
		if (this.cardHolders.size()>1) {
			final CardHolderView chv = this.cardHolders.get(1);
			
			int posx = chv.getPosX() - arrowWidth - 2;
			int posy = chv.getPosY() + (chv.getHeight() >> 1) - arrowHeight;
			
			final CustomSprite spriteArrow = new CustomSprite(posx,posy, arrowWidth , arrowHeight, tr) ;
			
			this.mScene.attachChild(spriteArrow);
			
			this.alHints.add(spriteArrow);
			spriteArrow.setRotation(135f);
			
			int width;
			
			// Created at the origin first so its width can be measured, then placed with its right
			// edge at the arrow's left side.
			final Text text_helptips_movecards = new Text(0, 0,this.strokeFontSphereSelected,helptips_movecards);
			width = (int)text_helptips_movecards.getWidth();
			text_helptips_movecards.setPosition(posx - width , posy - fontsize);
			
			this.mScene.attachChild(text_helptips_movecards);
			this.alHints.add(text_helptips_movecards);
		}
		
		//hint 3
		{
			// Points at the undo icon from its right, using the position computed in onLoadScene.
			int posx = (int)(this.posIconBackMoveX + this.widthIconBackMoveX + 2);
			int posy = (int)(this.posIconBackMoveY + ((int)this.heightIconBackMoveY >> 1) - arrowHeight);
			
			final CustomSprite spriteArrow = new CustomSprite(posx,posy, arrowWidth , arrowHeight, tr) ;
			
			this.mScene.attachChild(spriteArrow);
			this.alHints.add(spriteArrow);
			spriteArrow.setRotation(-135f);
			
			int width;
			
			final Text text_helptips_backmove = new Text(0, 0,this.strokeFontSphereSelected,helptips_backmove);
			width = (int)text_helptips_backmove.getWidth();
			text_helptips_backmove.setPosition(posx + arrowWidth, posy - fontsize);
			
			this.mScene.attachChild(text_helptips_backmove);
			this.alHints.add(text_helptips_backmove);
		}
		
	}
	
	/**
	 * Called on every icon press; hides each tip entity and empties the list, so the tips are seen
	 * only until the first interaction.
	 */
	public void anyAction() {
		
		if (this.alHints.size()>0) {
			for (final IEntity entity : this.alHints) {
				entity.setVisible(false);
			}
			
			this.alHints.clear();
		}

	}
}
