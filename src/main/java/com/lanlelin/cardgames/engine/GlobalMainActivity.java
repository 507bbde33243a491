/*
 * Provides the shared main-menu screen for the card games on top of the AndEngine lifecycle.
 * onLoadEngine sizes the camera and picks the orientation from the global resources holder.
 * onLoadResources then loads the menu font, the background for that orientation and the help icon
 * into textures. onLoadScene builds the scene, the text menu, the help icon and a repeating ad
 * timer, and onLoadComplete attaches that menu as a child scene, so it relies on menuMain having
 * been set in onLoadScene. Menu items, the help icon and the hardware menu key each lead to a
 * small overridable method that starts an activity whose class comes from the activity factory
 * holder.
 */
package com.lanlelin.cardgames.engine;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanlelin.cardgames.engine.holders.Holders;
import com.lanlelin.cardgames.engine.view.CustomSceneView;
import com.lanlelin.cardgames.engine.view.CustomSprite;
import com.lanlelin.cardgames.engine.view.TransparentBitmapTextureAtlasSource;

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
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

/**
 * Global main activity
 */
public abstract class GlobalMainActivity extends ExEngineActivity {

    /**
     * Re-declared abstract, so a concrete game class has to supply its own identifier.
     */
    @Override
    protected abstract String getUid();

    /**
     * Atlas for the image named by getOtherButtons; the help icon is the 256x256 region cut from
     * it at (0, 256).
     */
    private BitmapTextureAtlas iconHelpTexture;
    private TextureRegion cardIconHelpTextureRegion;
    /**
     * Background atlas whose shape follows the orientation; it is always larger than the 512x768
     * or 768x512 region taken from it.
     */
    private BitmapTextureAtlas backgroundTexture;
    private TextureRegion backgroundTextureRegion;
    /**
     * Built in onLoadScene and shown as a child scene in onLoadComplete; it also carries the help
     * icon and the ad timer, so both work only while this menu is active.
     */
    private MenuScene menuMain;

    /**
     * Full-screen sprite wrapped in the scene's SpriteBackground, so it is drawn under every child
     * scene.
     */
    private CustomSprite background;
    private TextureRegion bgtr;

    // ===========================================================
    // Overrides
    // ===========================================================

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Interstitial loading starts at creation, before the engine callbacks below build the
        // menu.
        loadInterstitialAd();
    }

    @Override public Engine onLoadEngine() {

        // Camera size comes from the global resources holder, so each game defines its own virtual
        // resolution; the background and help icon are laid out in these units.
        CAMERA_WIDTH = Holders.GlobalFactoryResourcesInstance.getCameraWidth();
        CAMERA_HEIGHT = Holders.GlobalFactoryResourcesInstance.getCameraHeight();

        camera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);

        // FillResolutionPolicy stretches the camera to the whole surface without keeping the
        // aspect ratio.
        BaseResolutionPolicy brp = new FillResolutionPolicy();

        // The first option asks for fullscreen; the orientation is stored in the field in the same
        // expression so onLoadResources can choose the matching background atlas.
        Engine engine =
                new Engine(new EngineOptions(true, orientation = Holders.GlobalFactoryResourcesInstance.getOrientation(), (brp), camera));

        return engine;
    }

    @Override public void onLoadResources() {

        // Texture assets below are read relative to gfx/, the font relative to font/.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");

        String font_name = super.getFontname();

        // This 512x512 atlas receives a fully transparent source covering it and then the menu
        // font glyphs; it is loaded with the other textures at the end of this method.
        final BitmapTextureAtlas fontMenuTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        BitmapTextureAtlasTextureRegionFactory.createFromSource(fontMenuTexture, new TransparentBitmapTextureAtlasSource(512, 512), 0, 0);

        FontFactory.setAssetBasePath("font/");
        // The -1 colour is opaque white as an Android ARGB int, so menu text can later be tinted
        // by ColorMenuItemDecorator.
        fontMenu = FontFactory.createFromAsset(fontMenuTexture, this, font_name, FONT_SIZE_MENU, true, -1);

        // Portrait uses a 512x1024 atlas and takes a 512x768 region; every other orientation uses
        // 1024x512 and takes 768x512, because atlas sides must be powers of two.
        if(orientation == EngineOptions.ScreenOrientation.PORTRAIT) {

            backgroundTexture = new BitmapTextureAtlas(512, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
            BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTexture, this, super.getBackground(), 0, 0);

            backgroundTextureRegion = TextureRegionFactory.extractFromTexture(backgroundTexture, 0, 0, 512, 768, true);

        } else {

            backgroundTexture = new BitmapTextureAtlas(1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
            BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTexture, this, super.getBackground(), 0, 0);

            backgroundTextureRegion = TextureRegionFactory.extractFromTexture(backgroundTexture, 0, 0, 768, 512, true);
        }

        iconHelpTexture = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        BitmapTextureAtlasTextureRegionFactory.createFromAsset(iconHelpTexture, this, super.getOtherButtons(), 0, 0);

        cardIconHelpTextureRegion = TextureRegionFactory.extractFromTexture(iconHelpTexture, 0, 256, 256, 256, true);

        // Textures and the font are registered with the engine here, before onLoadScene creates
        // the sprites and text that draw them.
        mEngine.getTextureManager().loadTexture(iconHelpTexture);
        mEngine.getTextureManager().loadTexture(fontMenuTexture);
        mEngine.getTextureManager().loadTexture(backgroundTexture);

        mEngine.getFontManager().loadFont(fontMenu);
    }

    @Override public Scene onLoadScene() {

        // FPSLogger logs the frame rate periodically for as long as the engine runs.
        mEngine.registerUpdateHandler(new FPSLogger());

        scene = new CustomSceneView();
        // Front-to-back traversal gives the topmost area the touch first, and binding keeps
        // sending the following move and up events to the area that got the down.
        scene.setOnAreaTouchTraversalFrontToBack();
        scene.setTouchAreaBindingEnabled(true);

        menuMain = createMenuMain();

        // This local array shadows the field of the same name; it holds only the background
        // region, stretched over the full camera size.
        TextureRegion[] bgtr = {backgroundTextureRegion};

        background = new CustomSprite(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, bgtr);

        scene.setBackground(new SpriteBackground(background));

        // The icon is 96x96, placed 4 units from the left and 2 from the bottom; with a camera
        // height of 800 its top edge lands at 800 - 96 - 2 = 702.
        final float width_icon_help_x = 96;
        final float height_icon_help_y = 96;

        final float pos_icon_help_x = 4;
        final float pos_icon_help_y = CAMERA_HEIGHT - height_icon_help_y - 2.0f;

        TextureRegion[] tr = {cardIconHelpTextureRegion};

        CustomSprite spriteIconHelp = new CustomSprite(pos_icon_help_x, pos_icon_help_y, width_icon_help_x, height_icon_help_y, tr){
            // Help opens only on an up that follows a down on this sprite, so a touch that starts
            // elsewhere and ends here does nothing.
            boolean mGrabbed = false;
            @Override
            public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                switch(pSceneTouchEvent.getAction()) {

                    case TouchEvent.ACTION_DOWN:
                        mGrabbed = true;
                        break;

                    case TouchEvent.ACTION_UP:
                        if (mGrabbed) {
                            mGrabbed = false;
                            showHelp();
                        }
                        break;
                }
                // Returning true for every action consumes the touch, so areas behind the icon do
                // not get it.
                return true;
            }
        };

        spriteIconHelp.setWidth(width_icon_help_x);
        spriteIconHelp.setHeight(height_icon_help_y);

        // The icon is registered on the menu, not on the scene, because the menu is attached with
        // modal touch and receives the touches while it is shown.
        menuMain.registerTouchArea(spriteIconHelp);
        menuMain.attachChild(spriteIconHelp);

        // The timer repeats every ads_refresh seconds and runs with the menu's updates, so
        // showAdvertisement fires only while the menu scene is updated.
        menuMain.registerUpdateHandler(new TimerHandler(ads_refresh, true, new ITimerCallback() {

            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {

                showAdvertisement();
            }
        }));

        return scene;
    }

    @Override public void onLoadComplete() {

        // Any earlier child scene is cleared first; the menu is then attached without modal draw
        // but with modal update and touch, so the parent's background keeps drawing behind it
        // while only the menu updates and takes touches.
        scene.clearChildScene();
        scene.setChildScene(menuMain, false, true, true);
    }

    @Override public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {

        boolean result = true;

        // The hardware menu key opens settings and is reported as handled; every other key goes to
        // the superclass, whose result is returned.
        if (pKeyCode == KeyEvent.KEYCODE_MENU && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
            showOptions();
        } else {
            result = super.onKeyDown(pKeyCode, pEvent);
        }
        return result;
    }

    // /////////////////////////
    // Methods
    // /////////////////////////		

    private MenuScene createMenuMain() {

        // Labels come from string resources; the entry shown third uses the main_menu_other string
        // and leads to showOther.
        String main_menu_new 	 	= getResources().getString(R.string.main_menu_new);
        String main_menu_options 	= getResources().getString(R.string.main_menu_options);
        String main_menu_statistics = getResources().getString(R.string.main_menu_other);
        String main_menu_policy     = getResources().getString(R.string.main_menu_policy);
        String main_menu_quit 		= getResources().getString(R.string.main_menu_quit);

        final MenuScene menuScene = new MenuScene(camera);

        final Font font1 = fontMenu;
        final int color_menu_selected = super.getSelectedMenuColor();
        final int color_menu_unselected = super.getUnselectedMenuColor();

        // Menu colours are ARGB ints turned into 0..1 channels for the decorator, e.g. a red of
        // 255 gives 1.0 and 128 gives about 0.502; alpha is dropped.
        final float r0 = Color.red(color_menu_selected)/255.0f;
        final float g0 = Color.green(color_menu_selected)/255.0f;
        final float b0 = Color.blue(color_menu_selected)/255.0f;

        final float r1 = Color.red(color_menu_unselected)/255.0f;
        final float g1 = Color.green(color_menu_unselected)/255.0f;
        final float b1 = Color.blue(color_menu_unselected)/255.0f;

        // Each item tints the white font with the first colour while selected and the second
        // otherwise; standard alpha blending keeps glyph edges smooth.
        final IMenuItem main_menu_new_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(0, font1, main_menu_new), r0, g0, b0, r1, g1, b1);
        main_menu_new_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        menuScene.addMenuItem(main_menu_new_MenuItem);

        final IMenuItem main_menu_options_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(1, font1, main_menu_options), r0, g0, b0, r1, g1, b1);
        main_menu_options_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        menuScene.addMenuItem(main_menu_options_MenuItem);

        final IMenuItem main_menu_statistics_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(2, font1, main_menu_statistics), r0, g0, b0, r1, g1, b1);
        main_menu_statistics_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        menuScene.addMenuItem(main_menu_statistics_MenuItem);

        // IDs do not follow display order: policy is shown fourth with ID 4 and quit is last with
        // ID 3; the click switch matches on these IDs, so changing one means changing its case.
        final IMenuItem main_menu_policy_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(4, font1, main_menu_policy), r0, g0, b0, r1, g1, b1);
        main_menu_policy_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        menuScene.addMenuItem(main_menu_policy_MenuItem);

        final IMenuItem main_menu_quit_MenuItem = new ColorMenuItemDecorator(new TextMenuItem(3, font1, main_menu_quit), r0, g0, b0, r1, g1, b1);
        main_menu_quit_MenuItem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        menuScene.addMenuItem(main_menu_quit_MenuItem);

        // Lays out the items added so far, so it has to run after the last addMenuItem.
        menuScene.buildAnimations();

        // With the menu's own background off, the scene's sprite background stays visible behind
        // the items.
        menuScene.setBackgroundEnabled(false);

        menuScene.setOnMenuItemClickListener(new MenuScene.IOnMenuItemClickListener(){

            @Override public boolean onMenuItemClicked(final MenuScene pMenuScene, final IMenuItem pMenuItem, final float pMenuItemLocalX, final float pMenuItemLocalY) {

                // A click with a known ID returns true as handled; any other ID falls to false.
                switch(pMenuItem.getID()) {

                    case 0:
                        newGame();
                        return true;

                    case 1:
                        showOptions();
                        return true;

                    case 2:
                        showOther();
                        return true;

                    case 3:
                        quitGame();
                        return true;

                    case 4:

                        // The policy address comes from the resources holder and is handed through
                        // a VIEW intent to whichever app handles that URI.
                        Uri uri = Uri.parse(Holders.GlobalFactoryResourcesInstance.getPolicyUrl());

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;

                    default:
                        return false;
                }
            }
        });

        return menuScene;
    }

    protected void newGame() {

        // The loading activity class comes from the activity factory holder; unlike the other
        // screens here it is started with FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(this, Holders.ActivityFactoryResourcesInstance.getLoadActivityClass());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Shared by the Options menu item and the hardware menu key.
     */
    protected void showOptions() {

        Intent intent = new Intent(this, Holders.ActivityFactoryResourcesInstance.getSettingsActivityClass());
        startActivity(intent);
    }

    protected void showOther() {

        Intent intent = new Intent(this, Holders.ActivityFactoryResourcesInstance.getOtherGamesActivityClass());
        startActivity(intent);
    }

    /**
     * Finishes only this activity, not others the app may have started.
     */
    protected void quitGame(){

        finish();
    }

    /**
     * Called by the help icon's touch handler after an up that follows a down.
     */
    protected void showHelp() {

        Intent intent = new Intent(this, Holders.ActivityFactoryResourcesInstance.getHelpGameActivityClass());
        startActivity(intent);
    }
}
