// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.audio.sound;

import java.util.ArrayList;

/** Keeps the sounds that were made. */
public class SoundManager {
    final ArrayList<Sound> mSounds = new ArrayList<Sound>();

    public ArrayList<Sound> getSounds() {
        return mSounds;
    }
}
