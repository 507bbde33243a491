// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.util;

import android.util.Log;

public class Debug {
    private static final String TAG = "AndEngine";

    public static void d(String pMessage) {
        Log.d(TAG, pMessage);
    }

    public static void e(Throwable pThrowable) {
        Log.e(TAG, String.valueOf(pThrowable.getMessage()), pThrowable);
    }
}
