// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.audio.sound;

import android.content.Context;

import java.io.IOException;

public class SoundFactory {
    private static String sAssetBasePath = "";

    public static void setAssetBasePath(String pAssetBasePath) {
        sAssetBasePath = pAssetBasePath;
    }

    /** Never fails: a missing asset still gives a sound that counts its plays. */
    public static Sound createSoundFromAsset(SoundManager pSoundManager, Context pContext, String pAssetPath)
            throws IOException {
        Sound sound = new Sound(sAssetBasePath + pAssetPath);
        synchronized (pSoundManager) {
            pSoundManager.mSounds.add(sound);
        }
        return sound;
    }
}
