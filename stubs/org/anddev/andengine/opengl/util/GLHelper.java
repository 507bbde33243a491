// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.opengl.util;

import javax.microedition.khronos.opengles.GL10;

public class GLHelper {
    /** Nothing is drawn here. */
    public static void enableDither(GL10 pGL) {
    }
}
