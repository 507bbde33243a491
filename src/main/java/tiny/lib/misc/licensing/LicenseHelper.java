/*
 * Tracks whether the companion key package is present and licensed, keeping the answer in static
 * volatile fields shared by every caller. getKeyStatus answers straight from that cache when it
 * can. Otherwise it loads the native library, starts a background HandlerThread once, and posts
 * MSG_UPDATE_KEY_STATUS. The handler then refreshes lastKeyStatus, either through a registered
 * KeyStatusRetriever or through the native check. The handler's receiver listens for package add,
 * replace and remove events and for broadcasts whose action is the key or app package name; each
 * one clears the cache and schedules a refresh. While the status is KEY_NOT_CHECKED, callers get
 * KEY_OK for three minutes, and isLicensed and isKeyCorrupted build on that answer.
 */
package tiny.lib.misc.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.NativeLoader;
import tiny.lib.misc.utils.TinyMiscNativeStreamsDescr;

@SuppressWarnings("unused")
public class LicenseHelper {
    /**
     * Status codes stored in lastKeyStatus; isLicensed counts only KEY_OK as licensed and throws
     * on KEY_WRONG_VERSION.
     */
    public static final int KEY_NOT_EXIST = 0;
    public static final int KEY_NOT_CHECKED = 1;
    public static final int KEY_OK = 2;
    public static final int KEY_WRONG_VERSION = 255;

    private static final int MSG_UPDATE_KEY_STATUS = 0x200;

    /**
     * Milliseconds a stored status stays fresh before getKeyStatus posts another refresh; also the
     * base of getKeyUpdateDelay.
     */
    private static final long KEY_UPDATE_PERIOD = 15000;
    /**
     * 3 * 60 * 1000 = 180000 ms during which KEY_NOT_CHECKED is reported as KEY_OK.
     */
    private static final long KEY_NOT_CHECKED_GRACE_PERIOD = 3 * 60 * 1000;

    public enum LicenseMode {KeyLicensed, SelfLicensed}

    /**
     * Kept in step with keyStatusRetriever by setKeyStatusRetriever.
     */
    @NotNull
    private static LicenseMode licenseMode = LicenseMode.KeyLicensed;
    @Nullable
    private static KeyStatusRetriever keyStatusRetriever = null;
    private volatile static String keyPackageName;
    private volatile static String appPackageName;
    private volatile static MyHandler handler;
    /**
     * Zero means "never checked, or reset"; getKeyStatus and the handler both branch on that.
     */
    private volatile static int lastKeyStatus = KEY_NOT_EXIST;
    private volatile static long lastKeyStatusTime = 0;
    /**
     * Uptime of the first getKeyStatus call that saw KEY_NOT_CHECKED; the grace period is measured
     * from here.
     */
    private volatile static long keyNotCheckedFirstTime = 0;
    @Nullable
    private volatile static Boolean isKeyInstalledCached = null;

    private volatile static int keyVersionCached = -1;
    /**
     * Runs status refreshes off the caller's thread; its constructor registers keyBroadcasts, so
     * creating it also starts listening.
     */
    private static class MyHandler extends Handler {
        public MyHandler(@NotNull Looper looper) {
            super(looper);
            final IntentFilter filter = new IntentFilter(getKeyPackageName());
            filter.addAction(ExFactory.getPackageName());
            ExFactory.registerReceiver(keyBroadcasts, filter);
            // Package lifecycle broadcasts carry a "package:" data URI, and without the data
            // scheme this filter would not match them.
            final IntentFilter filter1 = new IntentFilter();
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            filter1.addDataScheme("package");
            filter1.addAction("android.intent.action.PACKAGE_ADDED");
            filter1.addAction("android.intent.action.PACKAGE_REPLACED");
            filter1.addAction("android.intent.action.PACKAGE_REMOVED");
            ExFactory.registerReceiver(keyBroadcasts, filter1);
        }
        @Override
        public void handleMessage(@NotNull Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_KEY_STATUS:
                    // The retriever is used only in self-licensed mode with a retriever set; any
                    // other state falls back to the native check of the key package.
                    if (licenseMode != LicenseMode.KeyLicensed && keyStatusRetriever != null)
                        lastKeyStatus = keyStatusRetriever.getLicensedKeyStatus();
                    else
                        lastKeyStatus = getKeyStatusNative(ExFactory.getContext(), getKeyPackageName());
                    // Stamping the time marks the status as checked, which stops getKeyStatus from
                    // forcing another refresh for KEY_UPDATE_PERIOD.
                    lastKeyStatusTime = SystemClock.elapsedRealtime();
                    // Drops refreshes queued while this one ran, since getKeyStatus may post
                    // several before the first is handled.
                    removeMessages(MSG_UPDATE_KEY_STATUS);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
        @NotNull
        private BroadcastReceiver keyBroadcasts = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, @NotNull Intent intent) {
                String name = intent.getAction();
                Uri uri = intent.getData();
                // For lifecycle actions the package name is the URI's scheme-specific part, so it
                // replaces the action before the comparison below.
                if (uri != null && ("android.intent.action.PACKAGE_ADDED".equals(name) || "android.intent.action.PACKAGE_REPLACED".equals(name) || "android.intent.action.PACKAGE_REMOVED".equals(name))) {
                    name = uri.getSchemeSpecificPart();
                }
                if (getKeyPackageName().equals(name) || ExFactory.getPackageName().equals(name)) {
                    // The delay is computed before resetKeyStatus zeroes the timestamp; read
                    // afterwards it would always be 0. Example: last check 5000 ms ago gives
                    // 10000, so the refresh is posted after 5000 ms.
                    long delayTime = getKeyUpdateDelay();
                    resetKeyStatus();
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_KEY_STATUS, delayTime / 2);
                }
            }};
    }




    /**
     * Returns the time left until KEY_UPDATE_PERIOD has passed since the last check, or 0 once it
     * has. Example: 4000 ms elapsed gives 11000, and 20000 ms elapsed gives 0.
     */
    private static long getKeyUpdateDelay() {
        long now = SystemClock.elapsedRealtime();
        long t = now - lastKeyStatusTime;
        return (t > KEY_UPDATE_PERIOD) ? 0 : (KEY_UPDATE_PERIOD - t);
    }

    /**
     * Passing null returns to key-package licensing through the native check.
     */
    public static void setKeyStatusRetriever(@Nullable KeyStatusRetriever retr) {
        keyStatusRetriever = retr;
        licenseMode = retr != null ? LicenseMode.SelfLicensed : LicenseMode.KeyLicensed;
    }

    /**
     * Builds "<context package>.key" once and reuses it; synchronized so that concurrent first
     * calls agree.
     */
    public static synchronized String getKeyPackageName() {
        if (keyPackageName == null) {
            Context context = ExFactory.getContext();
            keyPackageName = context.getPackageName() + ".key";
        }
        return keyPackageName;
    }

    /**
     * Strips a trailing ".key", so the app and its key package both yield the same base name, e.g.
     * "a.b.key" becomes "a.b".
     */
    public static synchronized String getAppPackageName() {
        if (appPackageName == null) {
            Context context = ExFactory.getContext();
            String s = context.getPackageName();
            if (s.endsWith(".key"))
                s = s.substring(0, s.length() - 4);
            appPackageName = s;
        }
        return appPackageName;
    }

    public interface KeyStatusRetriever {
        int getLicensedKeyStatus();

        boolean isKeyInstalled();
    }

    /**
     * Each call starts a new thread and handler; getKeyStatus calls it only while handler is null.
     */
    private static void createHandler() {
        HandlerThread th = new HandlerThread("key-processing-th");
        th.start();
        handler = new MyHandler(th.getLooper());
    }

    /**
     * In self-licensed mode the retriever decides each time; otherwise one PackageManager lookup
     * is cached until resetKeyStatus.
     */
    private static boolean isKeyInstalled() {
        if (licenseMode == LicenseMode.SelfLicensed && keyStatusRetriever != null) {
            return keyStatusRetriever.isKeyInstalled();
        }
        if (isKeyInstalledCached != null)
            return isKeyInstalledCached;

        PackageManager pm = ExFactory.getPackageManager();
        try {
            pm.getPackageInfo(getKeyPackageName(), 0);
            isKeyInstalledCached = true;
        } catch (PackageManager.NameNotFoundException e) {
            isKeyInstalledCached = false;
        }
        return isKeyInstalledCached;
    }

    public static void loadLibrary() {
        NativeLoader.loadLibrary(TinyMiscNativeStreamsDescr.class);
    }

    /**
     * Only a non-negative native result is cached; a negative one is fetched again on the next
     * call.
     */
    public static int getKeyVersion() {
        if (keyVersionCached < 0) {
            keyVersionCached = getKeyVersionNative();
        }
        return keyVersionCached;
    }

    public static int getKeyStatus() {

        // KEY_OK is returned without any refresh; only the handler can replace it.
        if (lastKeyStatus == KEY_OK) {
            return lastKeyStatus;
        }
        // A checked KEY_NOT_EXIST is also final until a broadcast resets the timestamp to 0.
        if (lastKeyStatus == KEY_NOT_EXIST && lastKeyStatusTime > 0) {
            return lastKeyStatus;
        }

        loadLibrary();
        if (handler == null) {
            createHandler();
        }

        // Before any check, package presence gives a provisional status: installed means
        // KEY_NOT_CHECKED (entering the grace path), missing means KEY_NOT_EXIST.
        if (lastKeyStatusTime == 0) {
            lastKeyStatus = isKeyInstalled() ? KEY_NOT_CHECKED : KEY_NOT_EXIST;
        }

        long now = SystemClock.elapsedRealtime();
        // The refresh runs asynchronously, so this call still answers from the provisional or
        // stale status.
        if (lastKeyStatusTime == 0 || lastKeyStatusTime + KEY_UPDATE_PERIOD < now) {
            handler.sendEmptyMessage(MSG_UPDATE_KEY_STATUS);
        }

        int ret = KEY_NOT_EXIST;

        // three minutes grace period
        if (lastKeyStatus == KEY_NOT_CHECKED) {
            // Example: KEY_NOT_CHECKED is first seen at 1000 ms; a call at 100000 gets KEY_OK,
            // while one at 200000 falls through to KEY_NOT_EXIST.
            if (keyNotCheckedFirstTime==0)
                keyNotCheckedFirstTime=now;
            if (keyNotCheckedFirstTime+KEY_NOT_CHECKED_GRACE_PERIOD>now){
                L.d("keyStatus grace period");
                ret = KEY_OK;
            }
        } else {
            ret = lastKeyStatus;
        }

        return ret;
    }

    /**
     * Leaves lastKeyStatus as it is until the handler's refresh replaces it.
     */
    public static void resetKeyStatus() {
        lastKeyStatusTime = 0;
        isKeyInstalledCached = null;
    }

    /**
     * Raw stored value, with no grace-period mapping and no refresh triggered.
     */
    public static int getLastKeyStatus() {
        return lastKeyStatus;
    }

    public static boolean isLicensed() {
        int keyStatus = getKeyStatus();
        if (keyStatus == KEY_WRONG_VERSION) {
            throw new RuntimeException("Wrong version of the key");
        }

        return (keyStatus == KEY_OK);
    }

    /**
     * True when the key is installed but getKeyStatus is not KEY_OK; during the grace period this
     * is false.
     */
    public static boolean isKeyCorrupted() {
        return (isKeyInstalled() && !isLicensed());
    }

    @NotNull
    public static native String getKeyDataSign(Context context, String keyPackageName);

    @NotNull
    public static native String getKeyData(int id);

    /**
     * Provided by the library that loadLibrary loads, which getKeyStatus does before the handler
     * can call this.
     */
    private static native int getKeyStatusNative(Context context, String keyPackageName);

    private static native int getKeyVersionNative();

    public static native boolean resolveResources(Context context, String[] resourceNameArray, int[] resourceIdArray);
}
