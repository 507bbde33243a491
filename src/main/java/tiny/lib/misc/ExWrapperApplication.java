/*
 * ExApplication that lets subclasses swap the Resources and ClassLoader seen through the
 * application and, by reflection, inside the base context. In attachBaseContext, before super
 * attaches, it can point the base context's mOuterContext at this application. It then asks for a
 * resources wrapper and stores it in the base context's mPackageInfo object and in its mResources,
 * and finally asks for a class-loader wrapper. getResources and getClassLoader return the wrappers
 * when present. By default the hooks return false or null, so nothing is wrapped.
 */
package tiny.lib.misc;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

@Deprecated
public class ExWrapperApplication extends ExApplication {
    private static final String TAG = "ExWrapperApplication";

    /**
     * Stored before super.attachBaseContext because the reflective wrapping below reads it.
     */
    private Context mBaseContext;
    @Nullable
    private ExResourcesWrapper mWrappedResources;
    @Nullable
    private ExClassLoaderWrapper mWrappedClassLoader;

    public Context getBase() {
        return mBaseContext;
    }

    @Override
    public Context getBaseContext() {
        return mBaseContext;
    }

    @Nullable
    @Override
    public ClassLoader getClassLoader() {
        return mWrappedClassLoader != null ?
                mWrappedClassLoader : super.getClassLoader();
    }

    @Nullable
    @Override
    public Resources getResources() {
        return mWrappedResources != null ?
                mWrappedResources : super.getResources();
    }

    @Nullable
    protected ExClassLoaderWrapper onCreateClassLoaderWrapper(ClassLoader base) {
        return null;
    }

    @Nullable
    protected ExResourcesWrapper onCreateResourcesWrapper(Resources base) {
        return null;
    }

    protected boolean shouldWrapContext() {
        return false;
    }

    @Override
    protected void attachBaseContext(@NotNull Context baseContext) {
        mBaseContext = baseContext;

        if (shouldWrapContext())
            wrapContext();

        // The hooks run before onCreate and so before ExApplication.init, which means ExFactory is
        // not set up yet when they are called.
        mWrappedResources = onCreateResourcesWrapper(baseContext.getResources());
        if (mWrappedResources != null)
            wrapResources(mWrappedResources);

        mWrappedClassLoader = onCreateClassLoaderWrapper(baseContext.getClassLoader());

        super.attachBaseContext(baseContext);
    }

    private void wrapContext() {
        try {
            Field field = mBaseContext.getClass().getDeclaredField("mOuterContext");
            field.setAccessible(true);
            field.set(mBaseContext, this);
        } catch (NoSuchFieldException e) {
            L.e(TAG, e);
        } catch (IllegalAccessException e) {
            L.e(TAG, e);
        }
    }

    private void wrapResources(ExResourcesWrapper resWrapper) {
        try {
            Field field = mBaseContext.getClass().getDeclaredField("mPackageInfo");
            field.setAccessible(true);
            // If any field is missing, the error is logged and the rest of the steps are skipped,
            // so an earlier assignment may remain without the later ones.
            Object loadedApk = field.get(mBaseContext);

            // getDeclaredField looks only at the runtime class itself, not its superclasses.
            field = loadedApk.getClass().getDeclaredField("mResources");
            field.setAccessible(true);
            field.set(loadedApk, resWrapper);

            field = mBaseContext.getClass().getDeclaredField("mResources");
            field.setAccessible(true);
            field.set(mBaseContext, resWrapper);
        } catch (NoSuchFieldException e) {
            L.e(TAG, e);
        } catch (IllegalAccessException e) {
            L.e(TAG, e);
        }
    }

}
