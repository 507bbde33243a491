/*
 * Wraps one Context supplied at construction and forwards resource, string, broadcast, service and
 * system-service calls to it. Each instance carries its own Context, unlike the single static one
 * used by BaseStaticContext.
 */
package tiny.lib.misc.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExContextWrapper {
    /**
     * Protected and not final, so subclasses may read or swap the Context; each forwarding call
     * uses whatever it holds at that moment.
     */
    protected Context mContext;

    public ExContextWrapper(@NotNull Context base) {
        // The reference is stored as given; passing an Activity keeps that Activity reachable for
        // as long as this wrapper lives.
        mContext = base;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    @NotNull
    public String getString(int resId) {
        return mContext.getString(resId);
    }

    @NotNull
    public String getString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    public ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    public void sendBroadcast(@NotNull Intent intent) {
        mContext.sendBroadcast(intent);
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    public void sendBroadcast(@NotNull Intent intent, String receiverPermission) {
        mContext.sendBroadcast(intent, receiverPermission);
    }

    public void sendOrderedBroadcast(@NotNull Intent intent, String receiverPermission) {
        mContext.sendOrderedBroadcast(intent, receiverPermission);
    }

    public void sendOrderedBroadcast(@NotNull Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        mContext.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    public void sendStickyBroadcast(@NotNull Intent intent) {
        mContext.sendStickyBroadcast(intent);
    }

    public void sendStickyOrderedBroadcast(@NotNull Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        mContext.sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    public void removeStickyBroadcast(@NotNull Intent intent) {
        // Removes a sticky broadcast previously sent with sendStickyBroadcast; the platform
        // requires the BROADCAST_STICKY permission for both calls.
        mContext.removeStickyBroadcast(intent);
    }

    @Nullable
    public ComponentName startService(Intent service) {
        return mContext.startService(service);
    }

    public boolean stopService(Intent name) {
        return mContext.stopService(name);
    }

    @NotNull
    public <T> T getSystemService(@NotNull String name) {
        // Unchecked cast: a mismatched type surfaces as ClassCastException where the caller
        // assigns the result, and an unsupported name gives null.
        return (T) mContext.getSystemService(name);
    }
}
