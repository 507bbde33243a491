// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.engine;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;

/**
 * Holds the camera, the scene and the managers, and runs the update step: queued runnables, its
 * update handlers, then the scene. Once started, an update thread steps it 60 times a second;
 * with the thread turned off (setUpdateThreadEnabled(false)) only onUpdate calls step it.
 */
public class Engine {
    private static final long STEP_MILLIS = 1000 / 60;
    private static volatile boolean sUpdateThreadEnabled = true;

    private final EngineOptions mEngineOptions;
    private final TextureManager mTextureManager = new TextureManager();
    private final FontManager mFontManager = new FontManager();
    private final SoundManager mSoundManager = new SoundManager();
    private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
    private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
    private Scene mScene;
    private float mSecondsElapsedTotal;
    private Thread mUpdateThread;

    public Engine(EngineOptions pEngineOptions) {
        mEngineOptions = pEngineOptions;
    }

    /** Whether start() runs a real update thread; turned off, time passes only through onUpdate. */
    public static void setUpdateThreadEnabled(boolean pEnabled) {
        sUpdateThreadEnabled = pEnabled;
    }

    public EngineOptions getEngineOptions() {
        return mEngineOptions;
    }

    public Camera getCamera() {
        return mEngineOptions.getCamera();
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public FontManager getFontManager() {
        return mFontManager;
    }

    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    public Scene getScene() {
        return mScene;
    }

    public void setScene(Scene pScene) {
        mScene = pScene;
    }

    public void onLoadComplete(Scene pScene) {
        setScene(pScene);
    }

    public float getSecondsElapsedTotal() {
        return mSecondsElapsedTotal;
    }

    public synchronized void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        mUpdateHandlers.add(pUpdateHandler);
    }

    public synchronized void unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
        mUpdateHandlers.remove(pUpdateHandler);
    }

    public void runOnUpdateThread(Runnable pRunnable) {
        synchronized (mUpdateThreadRunnables) {
            mUpdateThreadRunnables.add(pRunnable);
        }
    }

    public synchronized void onUpdate(float pSecondsElapsed) {
        mSecondsElapsedTotal += pSecondsElapsed;
        Runnable[] runnables;
        synchronized (mUpdateThreadRunnables) {
            runnables = mUpdateThreadRunnables.toArray(new Runnable[0]);
            mUpdateThreadRunnables.clear();
        }
        for (Runnable r : runnables) r.run();
        for (int i = mUpdateHandlers.size() - 1; i >= 0; i--) {
            if (i < mUpdateHandlers.size()) mUpdateHandlers.get(i).onUpdate(pSecondsElapsed);
        }
        if (mScene != null) mScene.onUpdate(pSecondsElapsed);
    }

    /** A touch on the view, in the camera's coordinates: the camera fills the view. */
    public synchronized boolean onTouch(View pView, MotionEvent pEvent) {
        Camera camera = getCamera();
        float scaleX = pView.getWidth() > 0 ? camera.getWidth() / pView.getWidth() : 1;
        float scaleY = pView.getHeight() > 0 ? camera.getHeight() / pView.getHeight() : 1;
        int index = pEvent.getActionIndex();
        TouchEvent event = TouchEvent.obtain(camera.getMinX() + pEvent.getX(index) * scaleX,
                camera.getMinY() + pEvent.getY(index) * scaleY, pEvent.getActionMasked(), pEvent.getPointerId(index), pEvent);
        return mScene != null && mScene.onSceneTouchEvent(event);
    }

    /**
     * Does nothing in this stub; AndEngine's onResume reloads the engine's textures and fonts.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public synchronized void start() {
        if (mUpdateThread != null || !sUpdateThreadEnabled) return;
        mUpdateThread = new Thread("UpdateThread") {
            @Override
            public void run() {
                long last = System.nanoTime();
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(STEP_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    onUpdate((now - last) / 1e9f);
                    last = now;
                }
            }
        };
        mUpdateThread.setDaemon(true);
        mUpdateThread.start();
    }

    public synchronized void stop() {
        if (mUpdateThread != null) mUpdateThread.interrupt();
        mUpdateThread = null;
    }
}
