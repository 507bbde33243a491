/*
 * Shows a loading screen with no ads: it builds the engine from global settings, loads a menu font
 * and a background, and displays the load title in a timed popup. It then starts the game activity
 * and finishes itself. onCreate captures an optional "persistent" extra. onLoadEngine records the
 * orientation that onLoadResources uses to lay out the background texture. run() posts START_GAME,
 * and the handler starts the class supplied by the activity factory, forwarding the extra.
 */
package com.lanlelin.cardgames.engine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanlelin.cardgames.engine.holders.Holders;
import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.lanlelin.cardgames.engine.view.CustomSprite;
import com.lanlelin.cardgames.engine.view.TransparentBitmapTextureAtlasSource;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.SpriteBackground;
import org.anddev.andengine.entity.scene.popup.TextPopupScene;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.TextureManager;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

public class GlobalLoadActivity extends ExEngineActivity implements Runnable {

	private CustomSprite background;
	
	private BitmapTextureAtlas backgroundTexture;
	private TextureRegion backgroundTextureRegion;
	private String load_title = "Loading...";
	
	/**
	 * Intent extra key used both to read the value here and to pass it on to the started activity.
	 */
	public static String PERSISTENT_NAME = "persistent";

	private static final int START_GAME = 1;

	/**
	 * Turns off the base class's banner and interstitial ads; the AdView is still created but
	 * showAds leaves it alone.
	 */
	@Override
	protected boolean isShowAds() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		load_title = this.getResources().getString(R.string.load_title);
		final Intent intent = getIntent();
		final String persistent = intent.getStringExtra(PERSISTENT_NAME);
		if (persistent != null) {
			this.persistent = persistent;
		}
	}

	@Override
	public Engine onLoadEngine() {
		// Overwrites the base defaults with the global camera size. The orientation assignment
		// inside the EngineOptions call stores the value that onLoadResources checks.
		CAMERA_WIDTH = Holders.GlobalFactoryResourcesInstance.getCameraWidth();
		CAMERA_HEIGHT = Holders.GlobalFactoryResourcesInstance
				.getCameraHeight();
		this.camera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		BaseResolutionPolicy resolutionPolicy = new FillResolutionPolicy();

		return new Engine(new EngineOptions(
				true,
				this.orientation = Holders.GlobalFactoryResourcesInstance
						.getOrientation(), resolutionPolicy, camera));
	}

	@Override
	public void onLoadResources() {
		TextureManager tm;
		BitmapTextureAtlas fontMenuTexture;

		// The font uses a 512 by 512 atlas, filled first from a
		// TransparentBitmapTextureAtlasSource at the origin.
		int sizeAtlas = 512;

		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		String font_name = super.getFontname();

		tm = this.mEngine.getTextureManager();
		fontMenuTexture = new BitmapTextureAtlas(sizeAtlas, sizeAtlas,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(fontMenuTexture,
				new TransparentBitmapTextureAtlasSource(sizeAtlas, sizeAtlas), 0, 0);
		FontFactory.setAssetBasePath("font/");
		int color_menu_unselected = super.getUnselectedMenuColor();
		this.fontMenu = FontFactory.createFromAsset(fontMenuTexture, this, font_name,
				FONT_SIZE_MENU, true, color_menu_unselected);

		// Atlas sides are powers of two large enough for 768: portrait uses 512 by 1024 and takes
		// the top-left 512 by 768 region, landscape uses 1024 by 512 and takes 768 by 512. The
		// sprite in onLoadScene stretches that region to the camera size.
		if (this.orientation == EngineOptions.ScreenOrientation.PORTRAIT) {
			backgroundTexture = new BitmapTextureAtlas(512, 1024,
					TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTexture,
					this, super.getBackground(), 0, 0);
			backgroundTextureRegion = TextureRegionFactory.extractFromTexture(
					backgroundTexture, 0, 0, 512, 768, true);
		} else {
			backgroundTexture = new BitmapTextureAtlas(1024, 512,
					TextureOptions.BILINEAR_PREMULTIPLYALPHA);
			BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTexture,
					this, super.getBackground(), 0, 0);
			backgroundTextureRegion = TextureRegionFactory.extractFromTexture(
					backgroundTexture, 0, 0, 768, 512, true);
		}

		// Textures and the font are loaded into the engine's managers so the scene and popup can
		// draw them.
		tm.loadTexture(fontMenuTexture);
		tm.loadTexture(backgroundTexture);

		this.mEngine.getFontManager().loadFont(this.fontMenu);

	}

	@Override
	public Scene onLoadScene() {
		this.mEngine.registerUpdateHandler(new FPSLogger());

		this.scene = new CustomSceneView();
		this.scene.setOnAreaTouchTraversalFrontToBack();

		// The array has three slots but only index 0 is filled, with the background region.
		TextureRegion bgtr[] = new TextureRegion[3];
		bgtr[0] = backgroundTextureRegion;
		this.background = new CustomSprite(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT,
				bgtr);

		this.scene
				.setBackground(new SpriteBackground(
						this.background));

		this.scene.setTouchAreaBindingEnabled(true);

		return this.scene;
	}

	@Override
	public void onLoadComplete() {
		// The popup shows load_title over the scene for 1.5 seconds with this activity as its
		// Runnable, so run() is called when it ends.
		TextPopupScene tps = new TextPopupScene(camera, scene, fontMenu,
				load_title, 1.5f, this);
	}

	@Override
	public void run() {
		// Sends a message instead of starting the activity directly, so the start happens on the
		// handler's thread and not the caller's.
		handler.obtainMessage(START_GAME).sendToTarget();
	}

	private String persistent = null;

	/**
	 * Created together with the activity, so messages are handled on the thread that constructed
	 * it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case START_GAME:
				Intent myIntent = new Intent(GlobalLoadActivity.this,
						Holders.ActivityFactoryResourcesInstance
								.getNewActivityClass());
				// The new activity starts with FLAG_ACTIVITY_NEW_TASK, and finish() then removes
				// the loading screen so Back does not return to it.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (persistent != null) {
					myIntent.putExtra(PERSISTENT_NAME, persistent);
				}
				GlobalLoadActivity.this.startActivity(myIntent);
				GlobalLoadActivity.this.finish();
				break;
			}
		}
	};

}
