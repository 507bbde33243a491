/*
 * Resources subclass built from the assets, display metrics and configuration of the given
 * Resources, with the original kept for getBase. No lookup method is overridden, so lookups go to
 * the superclass built from those same parts. With wrapSystem true, the constructor also puts this
 * instance into the static mSystem field of Resources by reflection. If that field is missing or
 * not accessible, the error is logged and the wrapper works without it.
 */
package tiny.lib.misc;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

import tiny.lib.log.L;
import tiny.lib.misc.app.ExWrapper;

/**
 * Resources wrapper that can also replace the system Resources instance.
 */
@Deprecated
public class ExResourcesWrapper extends Resources implements ExWrapper<Resources> {
    private static final String TAG = "ExResourcesWrapper";
    private static final boolean L_DEBUG = false;

    private static final String FIELD_SYSTEM = "mSystem";

    private Resources mResources;

    public ExResourcesWrapper(@NotNull Resources resources) {
        this(resources, false);
    }

    public ExResourcesWrapper(@NotNull Resources resources, boolean wrapSystem) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());

        mResources = resources;

        if (wrapSystem)
            wrapSystem();
    }

    private void wrapSystem() {
        try {
            // mSystem is static, so it is set with a null target.
            Field field = Resources.class.getDeclaredField(FIELD_SYSTEM);
            field.setAccessible(true);
            field.set(null, this);
        } catch (NoSuchFieldException e) {
            L.e(TAG, e);
        } catch (IllegalAccessException e) {
            L.e(TAG, e);
        }
    }

    @Override
    public Resources getBase() {
        return mResources;
    }

}
