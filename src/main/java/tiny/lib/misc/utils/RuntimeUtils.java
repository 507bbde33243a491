/*
 * Runtime queries about the current app and installed packages, made through the system
 * ActivityManager and PackageManager. Most helpers use the shared context from ExFactory, while
 * isServiceRunning takes one explicitly. Failures are mapped to defaults instead of exceptions:
 * "unknown" for version and label, null for package info, and false for installed checks.
 */
package tiny.lib.misc.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

public class RuntimeUtils
{

    public static boolean isServiceRunning(@NotNull Context context, @NotNull Class serviceClass)
    {
        return isServiceRunning(context, serviceClass.getName());
    }

    public static boolean isServiceRunning(@NotNull Context context, String serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests the whole list of running services, so the search below is
        // not cut short.
        List<ActivityManager.RunningServiceInfo> svcs = manager.getRunningServices(Integer.MAX_VALUE);
        String mePackage = context.getPackageName();
        String meServiceClass = serviceClass;
        boolean isSvcRunning = false;
        for (ActivityManager.RunningServiceInfo svc : svcs)
        {
            // A match needs both the caller's package and the class name, so a service with the
            // same class name in another app is not counted.
            if(mePackage.equals(svc.service.getPackageName()) && meServiceClass.equals(svc.service.getClassName()))
            {
                isSvcRunning = true;
                break;
            }
        }
        return isSvcRunning;
    }

    @NotNull
    public static String getApplicationVersion(@Nullable String formatString)
    {
        Context context = ExFactory.getContext();
        String version = "unknown";
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The result reads like "X rev 7" for versionName X and versionCode 7, and stays
            // "unknown" if the lookup fails.
            version = packageInfo.versionName + " rev " + packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(formatString != null)
        {
            // With "Version: %s" the result is "Version: X rev 7"; a format string without %s is
            // used as a prefix, giving e.g. "v X rev 7".
            if(formatString.contains("%s"))
            {
                version = String.format(formatString, version);
            }
            else
            {
                version = formatString + " " + version;
            }
        }
        return version;
    }

    @NotNull
    public static String getApplicationLabel()
    {
        Context context = ExFactory.getContext();
        CharSequence label = null;
        try
        {
            PackageManager pm = context.getPackageManager();
            label = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(pm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Falls back to "unknown" when the package lookup fails or no label is loaded.
        return label == null ? "unknown" : label.toString();
    }

    @Nullable
    public static PackageInfo getPackageInfo(String packageName, int flags)
    {
        Context context = ExFactory.getContext();
        PackageInfo packageInfo = null;
        try
        {
            // An unknown package throws PackageManager.NameNotFoundException, which is swallowed
            // so that callers see null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception ex) {}
        return packageInfo;
    }

    public static boolean isPackageInstalled(String packageName)
    {
        // Flags 0 requests only the basic PackageInfo, which is enough to test for presence.
        return getPackageInfo(packageName, 0) != null;
    }
}
