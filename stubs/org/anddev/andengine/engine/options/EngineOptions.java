// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.engine.options;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

/**
 * EngineOptions keeps only the four constructor values and the sound flag; AndEngine's also holds
 * touch, render and music options, which this stub lacks.
 */
public class EngineOptions {
    public enum ScreenOrientation {
        LANDSCAPE, PORTRAIT
    }

    private final boolean mFullscreen;
    private final ScreenOrientation mScreenOrientation;
    private final IResolutionPolicy mResolutionPolicy;
    private final Camera mCamera;
    private boolean mNeedsSound;

    public EngineOptions(boolean pFullscreen, ScreenOrientation pScreenOrientation, IResolutionPolicy pResolutionPolicy,
            Camera pCamera) {
        mFullscreen = pFullscreen;
        mScreenOrientation = pScreenOrientation;
        mResolutionPolicy = pResolutionPolicy;
        mCamera = pCamera;
    }

    public EngineOptions setNeedsSound(boolean pNeedsSound) {
        mNeedsSound = pNeedsSound;
        return this;
    }

    public boolean needsSound() {
        return mNeedsSound;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public ScreenOrientation getScreenOrientation() {
        return mScreenOrientation;
    }

    public IResolutionPolicy getResolutionPolicy() {
        return mResolutionPolicy;
    }

    public Camera getCamera() {
        return mCamera;
    }
}
