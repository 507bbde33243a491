package tiny.lib.misc.compat.v14;

import android.content.res.Configuration;

/** The configuration and memory callbacks that ExApplication hands on. */
public interface CompCallbacks {
    void onConfigurationChanged(Configuration newConfig);

    void onTrimMemory(int level);
}
