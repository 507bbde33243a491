// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;

/** Keeps the fonts that were loaded. */
public class FontManager {
    private final ArrayList<Font> mFontsLoaded = new ArrayList<Font>();

    public synchronized void loadFont(Font pFont) {
        if (!mFontsLoaded.contains(pFont)) mFontsLoaded.add(pFont);
    }

    public synchronized boolean isFontLoaded(Font pFont) {
        return mFontsLoaded.contains(pFont);
    }
}
