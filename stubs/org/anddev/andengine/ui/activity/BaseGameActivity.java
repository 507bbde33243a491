// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.view.RenderSurfaceView;

/**
 * AndEngine's lifecycle: onCreate makes the engine (onLoadEngine) and the content view
 * (onSetContentView); the first resume loads resources and the scene and sets it, then calls
 * onLoadComplete; each resume starts the engine and each pause stops it.
 */
public abstract class BaseGameActivity extends Activity {
    protected Engine mEngine;
    protected RenderSurfaceView mRenderSurfaceView;
    private boolean mGameLoaded;
    private boolean mPaused;

    public abstract Engine onLoadEngine();

    public abstract void onLoadResources();

    public abstract Scene onLoadScene();

    public abstract void onLoadComplete();

    public Engine getEngine() {
        return mEngine;
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mPaused = true;
        mEngine = onLoadEngine();
        EngineOptions options = mEngine.getEngineOptions();
        if (options.isFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setRequestedOrientation(options.getScreenOrientation() == EngineOptions.ScreenOrientation.LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        onSetContentView();
    }

    protected void onSetContentView() {
        mRenderSurfaceView = new RenderSurfaceView(this);
        mRenderSurfaceView.setRenderer(mEngine);
        setContentView(mRenderSurfaceView, createSurfaceViewLayoutParams());
    }

    protected FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes at once, where AndEngine's BaseGameActivity also waits until the window has
        // focus before resuming.
        if (mPaused) doResume();
    }

    private void doResume() {
        if (!mGameLoaded) {
            onLoadResources();
            Scene scene = onLoadScene();
            mEngine.onLoadComplete(scene);
            onLoadComplete();
            mGameLoaded = true;
        }
        // No wake lock is taken or released here, unlike AndEngine's activity, which takes one as
        // its engine options ask.
        mPaused = false;
        mEngine.onResume();
        mRenderSurfaceView.onResume();
        mEngine.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mPaused) {
            mPaused = true;
            mEngine.stop();
            mEngine.onPause();
            mRenderSurfaceView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only stops the engine, where AndEngine's activity also interrupts its update thread and
        // calls onUnloadResources.
        mEngine.stop();
    }
}
