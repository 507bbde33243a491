// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.util;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.util.Debug;

/** Logs the frames per second once in a while. */
public class FPSLogger implements IUpdateHandler {
    private float mSeconds;
    private int mFrames;

    @Override
    public void onUpdate(float pSecondsElapsed) {
        mFrames++;
        mSeconds += pSecondsElapsed;
        if (mSeconds >= 5) {
            Debug.d("FPS: " + mFrames / mSeconds);
            reset();
        }
    }

    @Override
    public void reset() {
        mSeconds = 0;
        mFrames = 0;
    }
}
