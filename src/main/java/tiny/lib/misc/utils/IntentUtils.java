package tiny.lib.misc.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

/**
 * Different utils to help with intents.
 */
public class IntentUtils {
    /**
     * Show the system uninstall screen for the {@code packageName}.
     * Use it if you want to selfuninstall then use following expression {@code showMarketUninstall(ExFactory.getContext().getPackageName())}.
     *
     * @param packageName target package name.
     */
    public static void showMarketUninstall(@NotNull final String packageName) {
        // The "package" scheme gives a URI of the form "package:<name>", which is the form
        // ACTION_DELETE resolves against.
        final Uri packageUri = Uri.fromParts("package", packageName, null);
        final Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        // The context from ExFactory is not known to be an Activity, and starting an activity from
        // outside an Activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ExFactory.getContext().startActivity(intent);
    }

    /**
     * Show the system uninstall screen for this application.
     */
    public static void showMarketUninstallMe() {
        showMarketUninstall(ExFactory.getContext().getPackageName());
    }

    /**
     * Open market/browser for watching specific application.
     *
     * @param baseActivity if present then used as context for {@code startActivity} method.
     * @param packageName  desired package name.
     */
    public static void showMarketApp(@Nullable final Activity baseActivity, @NotNull final String packageName) {
        // The package name is concatenated unencoded, so it must not contain characters that
        // change the query, such as '&' or '#'.
        final Uri packageUri = Uri.parse("https://market.android.com/details?id=" + packageName + "&feature=search_result");
        final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
        // Only a non-Activity start needs a new task; starting from an Activity keeps the caller's
        // task.
        if (baseActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        (baseActivity == null ? ExFactory.getContext() : baseActivity).startActivity(intent);
    }

    /**
     * Open market/browser for watching specific application.
     *
     * @param packageName desired package name.
     */
    public static void showMarketApp(@NotNull final String packageName) {
        showMarketApp(null, packageName);
    }

    /**
     * Open market/browser for watching specific application with "market://" protocol.
     * If not found activity for the protocol then use browser version.
     *
     * @param baseActivity if present then used as context for {@code startActivity} method.
     * @param packageName  desired package name.
     */
    public static void showMarketAppNC(@Nullable final Activity baseActivity, @NotNull final String packageName) {
        final Uri packageUri = Uri.parse("market://details?id=" + packageName);
        final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
        if (baseActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        final Context ctx = baseActivity == null ? ExFactory.getContext() : baseActivity;
        if (isActivityAvailable(intent)) {
            ctx.startActivity(intent);
        } else {
            // The fallback builds its own intent and decides its own flags from baseActivity, so
            // nothing set on this intent carries over.
            showMarketApp(baseActivity, packageName);
        }
    }

    /**
     * Open market/browser for watching specific application with "market://" protocol.
     * If not found activity for the protocol then use browser version.
     *
     * @param packageName desired package name.
     */
    public static void showMarketAppNC(@NotNull final String packageName) {
        showMarketAppNC(null, packageName);
    }

    /**
     * Open market/browser for watching specific developer.
     *
     * @param baseActivity if present then used as context for {@code startActivity} method.
     * @param developerName  desired developer name.
     */
    public static void showMarketDeveloper(@Nullable final Activity baseActivity, @NotNull final String developerName) {
        // The developer name is appended raw after "pub:", so spaces or '&' are not encoded.
        final Uri packageUri = Uri.parse("https://market.android.com/search?q=pub:" + developerName);
        final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
        if (baseActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        (baseActivity == null ? ExFactory.getContext() : baseActivity).startActivity(intent);
    }

    /**
     * Open market/browser for watching specific developer.
     *
     * @param developerName desired developer name.
     */
    public static void showMarketDeveloper(@NotNull final String developerName) {
        showMarketDeveloper(null, developerName);
    }

    /**
     * Open market/browser for watching specific developer with "market://" protocol.
     * If not found activity for the protocol then use browser version.
     *
     * @param baseActivity if present then used as context for {@code startActivity} method.
     * @param developerName  desired developer name.
     */
    public static void showMarketDeveloperNC(@Nullable final Activity baseActivity, @NotNull final String developerName) {
        final Uri packageUri = Uri.parse("market://search?q=pub:" + developerName);
        final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
        if (baseActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        final Context ctx = baseActivity == null ? ExFactory.getContext() : baseActivity;
        // Same resolve-then-fallback rule as showMarketAppNC.
        if (isActivityAvailable(intent)) {
            ctx.startActivity(intent);
        } else {
            showMarketDeveloper(baseActivity, developerName);
        }
    }

    /**
     * Open market/browser for watching specific developer with "market://" protocol.
     * If not found activity for the protocol then use browser version.
     *
     * @param developerName  desired developer name.
     */
    public static void showMarketDeveloperNC(@NotNull final String developerName) {
        showMarketDeveloperNC(null, developerName);
    }

    /**
     * Check that at least one enabled and exported activity can handle the intent.
     *
     * @param i intent to resolve.
     * @return {@code true} if a usable activity was found.
     */
    public static boolean isActivityAvailable(@NotNull final Intent i) {
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which startActivity
        // needs for an implicit intent.
        final List<ResolveInfo> items = ExFactory.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        for (final ResolveInfo item : items) {
            // A match counts only when it is both enabled and exported; an empty result list gives
            // false.
            if (item.activityInfo.enabled && item.activityInfo.exported) {
                return true;
            }
        }
        return false;
    }

    /**
     * Open live wallpapers picker screen.
     *
     * @param fromActivity activity for start from.
     * @return {@code true} if success, otherwise {@code false}
     */
    public static boolean openLiveWallpaperPicker(@Nullable final Activity fromActivity) {
        boolean success = false;

        // This is the same action string that isLiveWallpaperInstalled resolves.
        final Intent i = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        if (isActivityAvailable(i)) {
            if (fromActivity == null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ExFactory.startActivity(i);
            } else {
                fromActivity.startActivity(i);
            }
            success = true;
        }

        return success;
    }

    /**
     * Check, that Live wallpaper feature installed in system.
     *
     * @return if {@code true} then you can try to <i>openLiveWallpaperPicker</i> or look for some special wallpaper.
     */
    public static boolean isLiveWallpaperInstalled() {
        // The system feature flag is checked first and short-circuits the resolve query; either
        // signal alone is enough.
        return ExFactory.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER)
                || isActivityAvailable(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
    }

    /**
     * A quick method for get {@link Intent} for desired class with using Context.
     *
     * @param baseClass base class.
     * @return initialized {@link Intent}
     */
    @NotNull
    public static  Intent getIntent(final Class<?> baseClass) {
        // The target is whatever ExFactory.getImplClass returns for baseClass, which need not be
        // baseClass itself.
        return new Intent(ExFactory.getContext(), ExFactory.getImplClass(baseClass));
    }

    /**
     * These keys are written into persisted strings; renaming any of them makes strings that were
     * stored earlier unreadable by restoreIntent.
     */
    private static final String COMPONENT_SIG = "cn";
    private static final String ACTION_SIG = "act";
    private static final String CATEGORY_SIG = "cat";
    private static final String DATA_SIG = "data";
    /**
     * The same delimiter separates keys from values and pairs from each other, e.g.
     * "act;<action>;cn;<pkg>/<cls>". A value that contains ';' splits into extra tokens and shifts
     * every later pair.
     */
    private static final String PERSIST_DELIM = ";";

    /**
     * Turn the component info into String. Very useful for save it to Settings.
     * And after you can do back transformation by {@link #restoreCn(String)} method.
     *
     * @param cn component to transform
     * @return never null {@link String}, if argument is null then return empty string.
     */
    @NotNull
    public static String persistCn(@Nullable final ComponentName cn) {
        if (cn == null) {
            return "";
        }
        // The format is "package/class"; restoreCn splits at the first '/'.
        return cn.getPackageName() + "/" + cn.getClassName();
    }

    /**
     * Make back transformation of {@link ComponentName} from string(makes from {@link #persistCn(ComponentName)}).
     *
     * @param cn not null string with component info.
     * @return transformed component or {@code null} if {@code cn} not valid.
     */
    @Nullable
    public static ComponentName restoreCn(@NotNull final String cn) {
        ComponentName ret = null;
        if (cn != null && !StrUtils.isNullOrEmpty(cn)) {
            final int sep = cn.indexOf('/');
            // A '/' must be present with at least one character after it, so "a.b/" and strings
            // without a slash give null. A leading '/' is accepted.
            if (sep >= 0 && sep + 1 < cn.length()) {
                String pkg = cn.substring(0, sep);
                // An empty package part, as in "/.C", falls back to ExFactory.getPackageName().
                if (pkg.length() == 0) {
                    pkg = ExFactory.getPackageName();
                }
                String cls = cn.substring(sep + 1);
                // A class starting with '.' is relative to the package: "a.b/.C" gives class
                // "a.b.C".
                if (cls.length() > 0 && cls.charAt(0) == '.') {
                    cls = pkg + cls;
                }
                ret = new ComponentName(pkg, cls);
            }
        }
        return ret;
    }

    private static void append(@NotNull final StringBuilder sb, final String key, final String value) {
        // The delimiter goes only between pairs, so the result never starts or ends with ';'.
        if (sb.length() > 0) {
            sb.append(PERSIST_DELIM);
        }
        sb.append(key).append(PERSIST_DELIM).append(value);
    }

    /**
     * Transform {@link Intent} into string.
     * And back transformation can do by {@link #restoreIntent(String)} method.
     *
     * @param i intent for transformation.
     * @return not null string in format for {@link #restoreIntent(String)}
     */
    @NotNull
    public static String persistIntent(@NotNull final Intent i) {
        final StringBuilder sb = new StringBuilder();
        // Write order is action, component, data, then categories. On restore, a repeated action
        // or component key lets the last one win.
        if (i.getAction() != null) {
            append(sb, ACTION_SIG, i.getAction());
        }
        if (i.getComponent() != null) {
            append(sb, COMPONENT_SIG, persistCn(i.getComponent()));
        }
        if (i.getData() != null) {
            append(sb, DATA_SIG, i.getData().toString());
        }
        // getCategories() returns null when the intent has no categories.
        final Set<String> cats = i.getCategories();
        if (cats != null && !cats.isEmpty()) {
            for (final String cat : cats) {
                append(sb, CATEGORY_SIG, cat);
            }
        }
        // extras are not persisted
        return sb.toString();
    }

    /**
     * Make back transformation wrapped by {@link #persistIntent(android.content.Intent)} {@link Intent}.
     *
     * @param str string with {@link Intent} description.
     * @return valid {@link Intent} instance. Empty if {@code str} wrong or empty.
     */
    @NotNull
    public static Intent restoreIntent(@NotNull final String str) {
        final Intent i = new Intent();
        if (str != null && !StrUtils.isNullOrEmpty(str)) {
            // split drops trailing empty strings. For "act;x;cat;" the tokens are [act, x, cat],
            // and the unpaired last token is ignored by the loop bound.
            final String[] tokens = str.split(PERSIST_DELIM);
            for (int j = 0; j < tokens.length - 1; j += 2) {
                final String key = tokens[j];
                final String val = tokens[j + 1];
                // Unknown keys are skipped. Pairs stay aligned because j always advances by 2.
                if (ACTION_SIG.equals(key)) {
                    i.setAction(val);
                } else if (COMPONENT_SIG.equals(key)) {
                    // restoreCn can return null, which leaves the intent without a component.
                    i.setComponent(restoreCn(val));
                } else if (DATA_SIG.equals(key)) {
                    i.setData(Uri.parse(val));
                } else if (CATEGORY_SIG.equals(key)) {
                    i.addCategory(val);
                }
            }
            // extras are not restored
        }
        return i;
    }

    /**
     * Test on {@code null} or not initialized {@code intent}.
     *
     * @param i tested {@link Intent}.
     * @return {@code true} if argument is not valid or not initialized {@link Intent}.
     */
    public static boolean isEmpty(@Nullable final Intent i) {
        // An intent carrying only data or categories still counts as empty.
        return i == null || (StrUtils.isNullOrEmpty(i.getAction()) && i.getComponent() == null);
    }

    /**
     * This class wrap {@link BroadcastReceiver} with {@link Callback} mechanism.
     */
    public static class ExBroadcastReceiver extends BroadcastReceiver {
        /**
         * Callback for listen {@code onReceive} events.
         */
        public interface Callback {

            /**
             * Callback called when a broadcast is received.
             *
             * @param thiz 'this' instance of ExBroadcastReceiver
             * @param ctx context the receiver is running in
             * @param intent received intent
             * @see BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
             * @see BroadcastReceiver
             */
            void onReceive(ExBroadcastReceiver thiz, Context ctx, Intent intent);
        }

        private ExBroadcastReceiver.Callback mCallback;
        private Context mRegisterContext;

        @NotNull
        public static ExBroadcastReceiver register(@NotNull final Context context, final Callback callback, @Nullable final String... actions) {
            final ExBroadcastReceiver receiver = new ExBroadcastReceiver(context, callback);
            if (actions != null && actions.length > 0) {
                final IntentFilter actionsFilter = new IntentFilter();
                for (final String action : actions) {
                    actionsFilter.addAction(action);
                }
                context.registerReceiver(receiver, actionsFilter);
            }
            return receiver;
        }

        @NotNull
        public static ExBroadcastReceiver register(final ExBroadcastReceiver.Callback callback, @Nullable final String... actions) {
            // unRegister() later goes through the stored ExFactory.getContext(), not through
            // ExFactory.registerReceiver.
            final ExBroadcastReceiver receiver = new ExBroadcastReceiver(ExFactory.getContext(), callback);
            if (actions != null && actions.length > 0) {
                final IntentFilter actionsFilter = new IntentFilter();
                for (final String action : actions) {
                    actionsFilter.addAction(action);
                }
                ExFactory.registerReceiver(receiver, actionsFilter);
            }
            return receiver;
        }

        /**
         * This constructor is private, so instances come only from register(), which records the
         * context used for unRegister().
         */
        private ExBroadcastReceiver(final Context context, final ExBroadcastReceiver.Callback callback) {
            mCallback = callback;
            mRegisterContext = context;
        }

        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            // With a null callback, received broadcasts are ignored.
            if (mCallback != null) {
                mCallback.onReceive(this, ctx, intent);
            }
        }

        protected Context getRegistrarContext() {
            return mRegisterContext;
        }

        public void unRegister() {
            unRegister(mRegisterContext);
        }

        public void unRegister(@NotNull final Context context) {
            // The context must be the one the receiver was registered on, or the platform throws
            // IllegalArgumentException.
            context.unregisterReceiver(this);
        }
    }


}
