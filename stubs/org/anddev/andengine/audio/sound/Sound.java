// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.audio.sound;

/** A sound asset; playing it only counts the plays, since nothing is heard here. */
public class Sound {
    private final String mAssetPath;
    private volatile int mPlayCount;

    Sound(String pAssetPath) {
        mAssetPath = pAssetPath;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public int getPlayCount() {
        return mPlayCount;
    }

    public synchronized void play() {
        mPlayCount++;
    }
}
