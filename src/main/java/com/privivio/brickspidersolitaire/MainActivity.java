/*
 * Main menu screen: it sets up a 720x480 landscape engine, loads the background, help icon, bird
 * sprite sheet and menu font, then shows a menu scene as a child of a background scene. The menu
 * holds five text items that start the game, open settings, more apps or the policy page, or
 * finish the activity, plus two birds a repeating timer walks back and forth and a help icon that
 * opens help. The background scene owns two repeating timers that call inherited ad methods. The
 * load methods run in order, so resources exist before onLoadScene builds the menu.
 */
package com.privivio.brickspidersolitaire;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanlelin.cardgames.engine.HelpActivity;
import com.lanlelin.cardgames.engine.MoreAppsActivity;
import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.privivio.brickspidersolitaire.view.CustomSprite;
import com.privivio.brickspidersolitaire.view.SphereHolderView;
import com.privivio.brickspidersolitaire.view.TransparentBitmapTextureAtlasSource;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.scene.menu.item.TextMenuItem;
import org.anddev.andengine.entity.scene.menu.item.decorator.ColorMenuItemDecorator;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

import tiny.lib.misc.ExFactory;

public class MainActivity extends BaseActivity {

	private static final int CAMERA_WIDTH = 720;
	private static final int CAMERA_HEIGHT = 480;
	private BitmapTextureAtlas mBackground1Texture;
	private BitmapTextureAtlas mIconHelpTexture;
	private BitmapTextureAtlas mBitmapTextureAtlas;
	private TiledTextureRegion mBirdTextureRegion;
	private TiledTextureRegion mBirdTextureRegion2;
	private Camera mCamera;
	private CustomSceneView mScene;
	private CustomSprite background;
	private TextureRegion background1TextureRegion;
	private TextureRegion cardIconHelpTextureRegion;
	private float FONT_SIZE_MENU = 40;
	private MenuScene menuMain;
	private Font fontMenu;
	private BitmapTextureAtlas fontMenuTexture;
	private int color_sphere_holders;
	private int color_sphere_holders_unselected;
	private int color_menu_selected;
	private int color_menu_unselected;
	private int color_total_moves;
	private String font_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Engine onLoadEngine() {
		this.mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		BaseResolutionPolicy brp = new FillResolutionPolicy();
		Engine e = new Engine(new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, brp,this.mCamera));
		return e;
	}

	@Override
	public void onLoadResources() {

		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		font_name = getResources().getString(R.string.font_name);
		color_menu_selected = getResources().getColor(R.color.color_menu_selected);
		color_menu_unselected = getResources().getColor(R.color.color_menu_unselected);
		color_sphere_holders = getResources().getColor(R.color.color_sphere_holders);
		color_total_moves = getResources().getColor(R.color.color_total_moves);
		color_sphere_holders_unselected = getResources().getColor(R.color.color_sphere_holders_unselected);
		// The atlas is first filled from a transparent 1024x1024 source, then robin.png is placed
		// at its origin twice as two 5x5 tiled regions over the same pixels; each bird gets its
		// own region so the two animations keep separate current-tile state.
		TransparentBitmapTextureAtlasSource transparentBitmapTextureAtlas1024 = new TransparentBitmapTextureAtlasSource(1024, 1024);
		this.mBitmapTextureAtlas = new BitmapTextureAtlas(1024, 1024,TextureOptions.BILINEAR);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(this.mBitmapTextureAtlas, transparentBitmapTextureAtlas1024, 0, 0);
		this.mBirdTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.mBitmapTextureAtlas, this,"robin.png", 0, 0, 5, 5);
		this.mBirdTextureRegion2 = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.mBitmapTextureAtlas, this,"robin.png", 0, 0, 5, 5);
		this.mBackground1Texture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBackground1Texture, this, "background-1.png", 0, 0);
		
		this.background1TextureRegion = TextureRegionFactory.extractFromTexture(this.mBackground1Texture, 0, 0, 768, 512, true);
		this.mIconHelpTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mIconHelpTexture, this, "help_icon.png", 0, 0);
		// The help icon region covers the whole 256x256 atlas and is later drawn at sphere size.
		this.cardIconHelpTextureRegion = TextureRegionFactory.extractFromTexture(this.mIconHelpTexture, 0, 0, 256, 256, true);
		
		// The font atlas is pre-filled from a transparent source like the sprite atlas, and glyphs
		// are rendered white so the colors the menu decorators apply come through unchanged.
		TransparentBitmapTextureAtlasSource transparentBitmapTextureAtlas512 = new TransparentBitmapTextureAtlasSource(512, 512);
		this.fontMenuTexture = new BitmapTextureAtlas(512,512,TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(this.fontMenuTexture, transparentBitmapTextureAtlas512, 0, 0);
		FontFactory.setAssetBasePath("font/");
		this.fontMenu = FontFactory
				.createFromAsset(this.fontMenuTexture, this, font_name, FONT_SIZE_MENU, true, Color.WHITE);
		// All four atlases and the font must be loaded into the engine's managers before
		// onLoadScene builds sprites and text from them.
		mEngine.getTextureManager().loadTexture(this.mIconHelpTexture);
		mEngine.getTextureManager().loadTexture(this.mBitmapTextureAtlas);
		mEngine.getTextureManager().loadTexture(this.fontMenuTexture);
		mEngine.getTextureManager().loadTexture(this.mBackground1Texture);
		mEngine.getFontManager().loadFont(this.fontMenu);
	}

	@Override
	public Scene onLoadScene() {

		mEngine.registerUpdateHandler(new FPSLogger());
		this.mScene = new CustomSceneView();
		this.mScene.setOnAreaTouchTraversalFrontToBack();
		TextureRegion[] bgtr = new TextureRegion[3];
		bgtr[0] = background1TextureRegion;
		background = new CustomSprite(0, 0, 720, 480, bgtr);
		this.mScene.setBackground(new SpriteBackground(background));
		this.mScene.setTouchAreaBindingEnabled(true);
		
		// Built here, after onLoadResources, because every menu item renders with fontMenu.
		menuMain = createMenuMain();
		// frame 21 means tiles 0 through 21, so the duration array needs frame+1 = 22 entries of
		// 50 ms; one loop of the animation lasts 22 × 50 = 1100 ms.
		final int frame = 21;
		long[] ld = new long[frame+1];
		final int time = 50;
		Arrays.fill(ld, time);
		final AnimatedSprite bird1 = new AnimatedSprite(5, 0, mBirdTextureRegion);
		bird1.animate(ld, 0, frame, true);
		menuMain.attachChild(bird1);
		bird1.setFlippedHorizontal(true);
		// Sprites are flipped while moving right: bird1 starts at (5, 0) heading right and bird2
		// at (567, 275) heading left, matching the direction flags below.
		final AnimatedSprite bird2 = new AnimatedSprite(720-720+567,  275, mBirdTextureRegion2);
		bird2.animate(ld, 0, frame, true);
		menuMain.attachChild(bird2);
		bird2.setFlippedHorizontal(false);
		// Per-bird heading, true for rightward; an array because the timer callback can only
		// capture effectively final locals yet must change the headings.
		final boolean direction[] = new boolean[2];
		direction[0] = true;
		direction[1] = false;
		// Move the birds across the screen, turning around past the edges
		menuMain.registerUpdateHandler(new TimerHandler(time*0.001f, true, new ITimerCallback() {
			// Pixels per tick; with the 0.05 s repeating timer that is 180 pixels per second.
			float dx = 9;

			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				AnimatedSprite[] birds = { bird1, bird2 };
				for (int i = 0; i < birds.length; i++) {
					boolean birdDirection = direction[i];
					AnimatedSprite bird = birds[i];
					float x = bird.getX();
					float y = bird.getY();
					// A bird keeps moving past the 720-wide screen until x exceeds 740 or drops
					// below -220, then its heading and flip change together. Example: bird2 from x
					// = 567 moving left needs 88 ticks (567 − 792 = −225 < −220), about 4.4 s,
					// before it turns right.
					if (birdDirection) {
						x += dx;
						if (x > 740) {
							birdDirection = !birdDirection;
							bird.setFlippedHorizontal(birdDirection);
							direction[i] = birdDirection;
						}
					} else {
						x -= dx;
						if (x < -220) {
							birdDirection = !birdDirection;
							bird.setFlippedHorizontal(birdDirection);
							direction[i] = birdDirection;
						}
					}
					// The position is applied on the turning tick too, so the bird stays at the
					// overshoot point, such as -225, and moves back from there on the next tick.
					bird.setPosition(x, y);
				}
			}
		}));
		
		
		
		// The help icon takes the sphere size from SphereHolderView and sits 4 px from the left
		// and 2 px above the bottom edge: y = 480 − height − 2.
		float widthIconHelpX = SphereHolderView.getSphereWidth();
		float heightIconHelpY = SphereHolderView.getSphereHeight();
		float posIconHelpX = 4;
		float posIconHelpY = CAMERA_HEIGHT - heightIconHelpY -2;
		TextureRegion[] tr = new TextureRegion[1];
		tr[0] = cardIconHelpTextureRegion;
		CustomSprite spriteIconHelp = new CustomSprite(posIconHelpX, posIconHelpY, widthIconHelpX, heightIconHelpY, tr) {
			// Set on ACTION_DOWN and checked on ACTION_UP, so help opens only when a press both
			// starts and ends on the icon; an UP without a prior DOWN on it does nothing.
			boolean mGrabbed = false;
			@Override
			public boolean onAreaTouched(TouchEvent sceneTouchEvent, float touchAreaLocalX, float touchAreaLocalY) {
				switch (sceneTouchEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mGrabbed = true;
					break;
				case MotionEvent.ACTION_UP:
					if (mGrabbed) {
						mGrabbed = false;
						showHelp();
					}
					break;
				}
				// Returns true for every action, so the touch counts as handled by the icon.
				return true;
			}
			
		};
		spriteIconHelp.setWidth(widthIconHelpX);
		spriteIconHelp.setHeight(heightIconHelpY);
		// Registering as a touch area on the menu scene is what routes touches to onAreaTouched;
		// attaching only makes the icon drawn.
		menuMain.registerTouchArea(spriteIconHelp);
		menuMain.attachChild(spriteIconHelp);
		
		// Repeating timer at the inherited ads_refresh interval that calls showAdvertisement each
		// time it fires; it lives on the background scene, not the menu.
		mScene.registerUpdateHandler(new TimerHandler(ads_refresh, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				showAdvertisement();
			}
		}));
		mScene.registerUpdateHandler(new TimerHandler(ads_interstial_refresh, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				// The interstitial is not shown from the timer itself but handed to
				// ExFactory.runOnUiThreadDelayed with 300 as the delay, moving the call off the
				// thread running the timer.
				ExFactory.runOnUiThreadDelayed(new Runnable() {
					@Override
					public void run() {
						showInterstitialAd(true);
						
					}
				}, 300);
			}
		}));
		
		return this.mScene;
	}

	@Override
	public void onLoadComplete() {
		// Clearing first drops any child scene still attached, so the menu is the only one.
		this.mScene.clearChildScene();
		// Draw and update are not modal, so the background stays visible under the menu and the
		// ad timers on mScene keep running; touch is modal.
		this.mScene.setChildScene(this.menuMain, false, false, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		int keyAction = event.getAction();
		// Only the MENU key's down action is handled here, opening settings; every other key, and
		// the menu key's up, goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU && keyAction == KeyEvent.ACTION_DOWN) {
			showOptions();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private MenuScene createMenuMain() {
		String main_menu_new = getResources().getString(R.string.main_menu_new);
		String main_menu_options = getResources().getString(R.string.main_menu_options);
		String main_menu_other = getResources().getString(R.string.main_menu_other);
		String main_menu_statistics = getResources().getString(R.string.main_menu_statistics);
		String main_menu_policy = getResources().getString(R.string.main_menu_policy);
		String main_menu_quit = getResources().getString(R.string.main_menu_quit);
		MenuScene menuScene = new MenuScene(mCamera);
		Font font = fontMenu;
		// Packed Android colors are split into channels scaled to 0..1 for the decorator; a red
		// channel of 255 gives 1.0 and 128 gives about 0.502.
		float redFG = (float) Color.red(color_menu_selected) / 255;
		float greenFG = (float) Color.green(color_menu_selected) / 255;
		float blueFG = (float) Color.blue(color_menu_selected) / 255;
		float redBG = (float) Color.red(color_menu_unselected) / 255;
		float greenBG = (float) Color.green(color_menu_unselected) / 255;
		float blueBG = (float) Color.blue(color_menu_unselected) / 255;
		// Item IDs are not in display order: New 0, Options 1, Other 4, Policy 5, Quit 3; the
		// order of addMenuItem calls sets the on-screen order, and the click switch matches on
		// these IDs.
		final IMenuItem main_menu_new_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(0, font, main_menu_new),
				redFG, greenFG, blueFG, redBG, greenBG, blueBG);
		main_menu_new_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		menuScene.addMenuItem(main_menu_new_MenuItem);
		final IMenuItem main_menu_options_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(1, font, main_menu_options),
				redFG, greenFG, blueFG, redBG, greenBG, blueBG);
		main_menu_options_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		menuScene.addMenuItem(main_menu_options_MenuItem);
		final IMenuItem main_menu_othergames_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(4, font, main_menu_other),
				redFG, greenFG, blueFG, redBG, greenBG, blueBG);
		main_menu_othergames_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		menuScene.addMenuItem(main_menu_othergames_MenuItem);
		final IMenuItem main_menu_policy_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(5, font, main_menu_policy),
				redFG, greenFG, blueFG, redBG, greenBG, blueBG);
		main_menu_policy_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		menuScene.addMenuItem(main_menu_policy_MenuItem);
		final IMenuItem main_menu_quit_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(3, font, main_menu_quit),
				redFG, greenFG, blueFG, redBG, greenBG, blueBG);
		main_menu_quit_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		menuScene.addMenuItem(main_menu_quit_MenuItem);
		// Lays out the items already added, so it runs after the last addMenuItem.
		menuScene.buildAnimations();
		// With its own background off, the parent scene's sprite background shows behind the menu.
		menuScene.setBackgroundEnabled(false);
		menuScene.setOnMenuItemClickListener(new MenuScene.IOnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClicked(final MenuScene pMenuScene, final IMenuItem pMenuItem, final float pMenuItemLocalX, final float pMenuItemLocalY) {
				boolean result = true;
				Intent intent;
				switch (pMenuItem.getID()) {
				case 0:
					// This menu is not finished here, so leaving the game comes back to it.
					intent = new Intent(MainActivity.this, GameActivity.class);
					startActivity(intent);
					break;
				case 1:
					showOptions();
					break;
				case 4:
					showOther();
					break;
				case 5:
					Uri urlPolicy = Uri.parse(getString(R.string.policy_url));
					Intent intentPolicy = new Intent(Intent.ACTION_VIEW, urlPolicy);
					startActivity(intentPolicy);
					break;
				case 3:
					MainActivity.this.finish();
					break;
				// Any unlisted ID returns false, leaving the click unhandled.
				default:
					result = false;
					break;
				}
				return result;
			}
		});
		return menuScene;
	}

	private void showOther() {
		Intent intent = new Intent(this, MoreAppsActivity.class);
		startActivity(intent);
	}

	private void showOptions() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	private void showHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
}
