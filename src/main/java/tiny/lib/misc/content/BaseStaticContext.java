/*
 * Holds one process-wide Context in a static field and exposes static forwarders for resources,
 * strings, services, broadcasts, receivers and toasts, so code that has no Context of its own can
 * reach them. Every method reads mContext directly, and nothing here assigns it, so it must be set
 * (by a subclass or same-package code) before the first call; until then each call fails with
 * NullPointerException.
 */
package tiny.lib.misc.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

public class BaseStaticContext {
    /**
     * Shared by all callers; as a static field it keeps whatever Context it holds reachable for
     * the life of the class.
     */
    protected static Context mContext;

    @NotNull
    public static Context getContext() {
        // Returns the field as is; the NotNull annotation is not checked here, so an unset field
        // yields null.
        return mContext;
    }

    @NotNull
    public static Resources getResources() {
        return mContext.getResources();
    }

    @NotNull
    public static ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    @NotNull
    public static <T> T getSystemService(@NotNull String name) {
        // The cast is unchecked: with erasure the real type check happens at the caller's
        // assignment, so asking for the wrong service type fails there with ClassCastException,
        // and an unsupported name returns null despite the annotation.
        return (T) mContext.getSystemService(name);
    }

    @Nullable
    public static ComponentName startService(Intent service) {
        return mContext.startService(service);
    }

    public static boolean stopService(Intent service) {
        return mContext.stopService(service);
    }

    public static void unbindService(@NotNull ServiceConnection conn) {
        mContext.unbindService(conn);
    }

    public static void unregisterReceiver(@NotNull BroadcastReceiver receiver) {
        mContext.unregisterReceiver(receiver);
    }

    public static void startActivity(@NotNull Intent intent) {
        mContext.startActivity(intent);
    }

    public static void sendBroadcast(@NotNull Intent intent) {
        mContext.sendBroadcast(intent);
    }

    public static void sendBroadcast(@NotNull Intent intent, String receiverPermission) {
        mContext.sendBroadcast(intent, receiverPermission);
    }

    public static void sendOrderedBroadcast(@NotNull Intent intent, String receiverPermission) {
        mContext.sendOrderedBroadcast(intent, receiverPermission);
    }

    public static void sendOrderedBroadcast(@NotNull Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        mContext.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    public static void sendStickyBroadcast(@NotNull Intent intent) {
        mContext.sendStickyBroadcast(intent);
    }

    public static void sendStickyOrderedBroadcast(@NotNull Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        mContext.sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Nullable
    public static Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Returns the current sticky Intent that matches filter, or null if there is none; passing
        // a null receiver only reads that sticky value without registering anything.
        return mContext.registerReceiver(receiver, filter);
    }

    @Nullable
    public static Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return mContext.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @NotNull
    public static String getString(int resId) {
        return mContext.getString(resId);
    }

    @NotNull
    public static String getString(int resId, Object... args) {
        // Formats the resource string with args as Context.getString(int, Object...) does, e.g. a
        // resource "%1$d items" with args 3 gives "3 items".
        return mContext.getString(resId, args);
    }

    public static int getInt(int resId) {
        // Throws Resources.NotFoundException when resId does not name an integer resource;
        // getBoolean below behaves the same for bool resources.
        return mContext.getResources().getInteger(resId);
    }

    public static boolean getBoolean(int resId) {
        return mContext.getResources().getBoolean(resId);
    }

    @NotNull
    public static String getPackageName() {
        return mContext.getPackageName();
    }

    @NotNull
    public static PackageManager getPackageManager() {
        return mContext.getPackageManager();
    }

    public static boolean bindService(@NotNull Intent service, @NotNull ServiceConnection conn, int flags) {
        return mContext.bindService(service, conn, flags);
    }

    public static void showToast(final CharSequence text, final int duration) {
        // Toast needs a thread with a Looper, and this code uses the UI thread: a call from
        // elsewhere reposts itself through ExFactory.runOnUiThread and re-enters this method
        // there, where the check runs again. In that case the caller returns before the toast is
        // shown.
        if (!ExFactory.isOnUiThread())
            ExFactory.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(text, duration);
                }
            });
        else
            Toast.makeText(mContext, text, duration).show();
    }

    public static void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId, int duration) {
        // The string is resolved on the calling thread, before any hop to the UI thread.
        showToast(getString(resId), duration);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }
}
