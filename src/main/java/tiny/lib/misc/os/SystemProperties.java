/*
 * Looks up the platform's hidden SystemProperties get and set methods by reflection once, in the
 * static initializer, and wraps them as get, getInt and set. If either lookup fails, inited stays
 * false and each wrapper returns its fallback ("", the default, or false) instead of throwing.
 */
package tiny.lib.misc.os;

import android.os.Build;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

import tiny.lib.log.L;

public class SystemProperties {
    private static Method sysPropsGet;
    private static Method sysPropsSet;
    private static boolean inited;

    @SuppressWarnings("unchecked")
    private static void init() {
        try {
            // Builds the class name from Build's own, so "android.os.Build" becomes
            // "android.os.SystemProperties".
            Class sysProp = Class.forName(Build.class.getName().replace("Build", "SystemProperties"));
            // Tries public methods first and then declared ones; the setAccessible call below lets
            // either be invoked.
            try {
                sysPropsGet = sysProp.getMethod("get", String.class);
            } catch (Exception e) {
                try {
                    sysPropsGet = sysProp.getDeclaredMethod("get", String.class);
                } catch (Exception e1) {
                    throw new RuntimeException("Can't find SystemProperties.get()", e1);
                }
            }
            sysPropsGet.setAccessible(true);

            try {
                sysPropsSet = sysProp.getMethod("set", String.class, String.class);
            } catch (Exception e) {
                try {
                    sysPropsSet = sysProp.getDeclaredMethod("set", String.class, String.class);
                } catch (Exception e1) {
                    throw new RuntimeException("Can't find SystemProperties.set()", e1);
                }
            }
            sysPropsSet.setAccessible(true);
            inited = true;
        } catch (Exception e) {
            inited = false;
            L.e("Can't initialize SystemProperties class", e);
        }
    }

    @NotNull
    public static String get(@NotNull String property) {
        if (!inited) {
            return "";
        }
        String ret = "";
        try {
            Object r = sysPropsGet.invoke(null, property);
            if (r == null)
                return "";
            if (r instanceof String)
                ret = (String) r;
        } catch (Exception e) {
            L.e("SystemProperties.get(%s)", e, property);
        }
        return ret;
    }

    /**
     * A value that doesn't parse, including the "" of a missing property, keeps the default: "42"
     * gives 42, "abc" gives defaultValue.
     */
    public static int getInt(@NotNull String property, int defaultValue) {
        String val = get(property);
        try {
            defaultValue = Integer.parseInt(val);
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }

    /**
     * Returns true only when the reflective call returned without throwing.
     */
    public static boolean set(@NotNull String property, @NotNull String value) {
        boolean result = false;
        if (!inited) {
            return result;
        }
        try {
            sysPropsSet.invoke(null, property, value);
            result = true;
        } catch (Exception e) {
            L.e("SystemProperties.set(%s, %s)", e, property, value);
        }
        return result;
    }

    static {
        init();
    }
}
