/*
 * Splash screen that shows a background image and a timed title popup, then replaces itself with
 * the game screen. The engine calls onLoadEngine, onLoadResources, onLoadScene and onLoadComplete
 * in that order, so the camera, textures and font exist before the scene and popup use them. When
 * the popup finishes it calls run(), which posts START_GAME to a handler that starts GameActivity
 * and finishes this activity.
 */
package com.privivio.brickspidersolitaire;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.privivio.brickspidersolitaire.view.CustomSprite;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.scene.popup.TextPopupScene;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;
import org.anddev.andengine.ui.activity.BaseGameActivity;

public class LoadActivity extends BaseGameActivity implements Runnable {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final int CAMERA_WIDTH = 720;
	private static final int CAMERA_HEIGHT = 480;

	private final static int START_GAME = 1;
	// ===========================================================
	// Fields
	// ===========================================================

	private BitmapTextureAtlas mBackground1Texture;
	private BitmapTextureAtlas mBitmapTextureAtlas;
	private Camera mCamera;
	private CustomSceneView mScene;
	private CustomSprite background;
	private TextureRegion background1TextureRegion;
	private Font fontMenu;
	private BitmapTextureAtlas fontMenuTexture;
	private float FONT_SIZE_MENU = 48;
	private int color_sphere_holders;
	private int color_sphere_holders_unselected;
	private int color_menu_selected;
	private int color_menu_unselected;
	private int color_total_moves;

	private String font_name;
	private String load_title;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * that thread's looper, the main thread; messages sent from run() are handled there whatever
	 * thread calls run().
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_GAME:
				Intent i = new Intent(LoadActivity.this, GameActivity.class);
				// finish() below takes the splash off the back stack, so leaving the game does not
				// return to it.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;

			}
		}
	};

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Engine onLoadEngine() {
		this.mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		BaseResolutionPolicy brp = new FillResolutionPolicy();
		// Full-screen landscape engine; the 720x480 camera defines the scene's coordinate space
		// and FillResolutionPolicy stretches it over the whole display regardless of its aspect
		// ratio.
		Engine e = new Engine(new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, brp,this.mCamera));
		return e;
	}

	@Override
	public void onLoadResources() {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		font_name = getResources().getString(R.string.font_name);
		load_title = getResources().getString(R.string.load_title);
		color_menu_selected = getResources().getColor(R.color.color_menu_selected);
		color_menu_unselected = getResources().getColor(R.color.color_menu_unselected);
		color_sphere_holders = getResources().getColor(R.color.color_sphere_holders);
		color_total_moves = getResources().getColor(R.color.color_total_moves);
		color_sphere_holders_unselected = getResources().getColor(R.color.color_sphere_holders_unselected);
		// The 1024x512 atlas is the power-of-two container for the background image; the region
		// extracted below covers its left 768x512 pixels and is later drawn scaled to 720x480.
		this.mBackground1Texture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mBackground1Texture, this, "background-1.png", 0, 0);
		this.background1TextureRegion = TextureRegionFactory.extractFromTexture(this.mBackground1Texture, 0, 0, 768, 512, true);
		
		this.fontMenuTexture = new BitmapTextureAtlas(256, 256,  TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		FontFactory.setAssetBasePath("font/");
		// Glyphs are rendered at size 48 in the unselected menu color into the 256x256 font atlas;
		// the asset name is resolved against the font/ base path set just above.
		this.fontMenu = FontFactory.createFromAsset(this.fontMenuTexture, this,font_name, FONT_SIZE_MENU, true, color_menu_unselected);
		// The atlases and the font must be registered with the engine's managers before the scene
		// draws anything from them.
		mEngine.getTextureManager().loadTexture(this.fontMenuTexture);
		mEngine.getTextureManager().loadTexture(this.mBackground1Texture);
		mEngine.getFontManager().loadFont(this.fontMenu);
	}

	@Override
	public Scene onLoadScene() {

		mEngine.registerUpdateHandler(new FPSLogger());
		this.mScene = new CustomSceneView();
		this.mScene.setOnAreaTouchTraversalFrontToBack();
		// Only the first slot of the three-region array is filled; the sprite spans the full
		// 720x480 camera.
		TextureRegion[] bgtr = new TextureRegion[3];
		bgtr[0] = background1TextureRegion;
		background = new CustomSprite(0, 0, 720, 480, bgtr);
		this.mScene.setBackground(new SpriteBackground(background));
		this.mScene.setTouchAreaBindingEnabled(true);


		
		return this.mScene;
	}

	@Override
	public void onLoadComplete() {
		// The popup calls run() on this activity when it is done
		new TextPopupScene(this.mCamera,this.mScene, fontMenu, load_title, 1.5f,this);
		
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage(START_GAME);
		// Posting rather than starting the activity here moves the activity switch onto the
		// handler's thread.
		handler.sendMessage(msg);
	}
}
