/*
 * Helpers built on the application Resources and Context for unit conversion, reading raw
 * resources, and looking up resources by name. Name lookups go through getIdentifier and treat id
 * 0 as "not found", falling back to a caller default. A static cache remembers the first string
 * resolved for each name, with defaults registered through putDefaultStringValue. Because entries
 * are never refreshed, the first result for a name, including a fallback default, is what every
 * later call returns.
 */
package tiny.lib.misc.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.ExFactory;

public class ResourceUtils
{

    private static final boolean DEBUG = false;

    @NotNull
    private static HashMap<String, String> cachedResourceStrings = new HashMap<String, String>();
    @NotNull
    private static HashMap<String, String> cachedStringDefValues = new HashMap<String, String>();

    public static int pixels2dp(int pixels)
    {
        Resources resources = ExFactory.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the display density and rounds to nearest: 75 px at density 2.0 gives 37.5,
        // which rounds to 38 dp.
        float dp = ((float)pixels) / metrics.density;
        return Math.round(dp);
    }

    public static int dp2pixels(int dp)
    {
        Resources resources = ExFactory.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by the density: 10 dp at density 1.5 gives 15 px.
        float px = ((float)dp) * metrics.density;
        return Math.round(px);
    }

    public static int getAttributeResIdValue(int attrResId)
    {
        int attrResourceValue = 0;
        // Treats the id as an array resource and returns the resource id of its first item, or 0
        // when the array is empty or the item has none.
        TypedArray array = ExFactory.getResources().obtainTypedArray(attrResId);
        if(array != null)
        {
            if( array.length() > 0 )
            {
                attrResourceValue = array.getResourceId(0, 0);
            }
            array.recycle();
        }
        return attrResourceValue;
    }

    @Nullable
    public static String getRawString(@NotNull Context context, int resId)
    {
        InputStream inputStream = context.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream, Charset.forName("UTF8"));
        StringBuilder builder = null;
        try
        {
            // available() only sizes the initial buffer; the loop below reads until the reader
            // reports end of stream.
            builder = new StringBuilder(inputStream.available());
            char[] chunk = new char[512];
            int readed;
            do
            {
                readed = inputreader.read(chunk);
                if(readed > 0)
                {
                    builder.append(chunk, 0, readed);
                }
            } while(readed >= 1);
        } catch(IOException e) {
            // If reading fails midway, the text read so far is still returned. Null results only
            // when available() itself throws before the builder exists.
            e.printStackTrace();
        } finally {
            try { inputreader.close(); } catch (IOException e) {}
        }
        String result = null;
        if(builder != null) result = builder.toString();
        return result;
    }

    public static int getNamedResourceId(@Nullable Resources res, String pckgname, String rcType, String rcName)
    {
        if (res == null) return 0;
        // getIdentifier returns 0 when no resource with that name, type and package exists.
        return res.getIdentifier(rcName, rcType, pckgname);
    }

    public static int getNamedResourceId(@Nullable Context context, String type, String name)
    {
        if (context == null) return 0;
        return getNamedResourceId(context.getResources(), context.getPackageName(), type, name);
    }

    public static String getNamedResourceString(@NotNull Context context, String name, String def)
    {
        int resId = getNamedResourceId(context, "string", name);
        String result = def;
        if (resId != 0)
        {
            try {
                // Falls back to def both when the name is unknown, with id 0, and when the id
                // cannot be resolved.
                result = context.getString(resId);
            } catch (Resources.NotFoundException ex) {
            }
        }
        return result;
    }

    @NotNull
    public static String getNamedResourceString(@NotNull Context context, String name, @NotNull String def, Object... formatArgs)
    {
        int resId = getNamedResourceId(context, "string", name);
        String result = def;
        if (resId != 0)
        {
            try {
                result = context.getString(resId, formatArgs);
            } catch (Resources.NotFoundException ex) {
                // A resolvable-but-missing id formats def with the arguments, but an unknown name
                // returns def unformatted.
                result = String.format(def, formatArgs);
            }
        }
        return result;
    }

    // Accepts "R.type.name" or "package.R.type.name"
    public static int getNameResourceId(@NotNull Context context, @NotNull String name)
    {
        int resId = 0;
        try
        {
            // For "R.string.title", the parts are R, string and title: pos starts at 1, giving
            // type "string", name "title" and the app's own package. For "a.b.R.drawable.icon",
            // the package is the text before ".R.", which is "a.b".
            String[] result = name.split("\\.");
            if (result != null && result.length > 0)
            {
                int pos = result.length - 2;
                String packageName = result[0].equals("R") ? context.getPackageName() : name.substring(0, name.lastIndexOf(".R."));
                String resType = result[pos++];
                String rName = result[pos++];
                resId = context.getResources().getIdentifier(rName, resType, packageName);
            }
        }
        catch (Exception ex)
        {
        }
        return resId;
    }

    public static int getNamedResourceInt(@NotNull Context context, String name, int def)
    {
        int resId = getNamedResourceId(context, "integer", name);
        return (resId != 0) ? context.getResources().getInteger(resId) : def;
    }

    public static String getCachedResString(String name)
    {
        // The default comes from putDefaultStringValue, so it must be registered before the first
        // lookup of that name, since the result is cached.
        return getCachedResourceString(ExFactory.getContext(), name, cachedStringDefValues.get(name));
    }

    public static void putDefaultStringValue(String name, String defValue)
    {
        cachedStringDefValues.put(name, defValue);
    }

    public static String getCachedResourceString(@NotNull Context context, String name, String def)
    {
        // The key is the name alone, so later calls with another context or default get the first
        // cached value, even when that value was the fallback default.
        if(!cachedResourceStrings.containsKey(name))
        {
            cachedResourceStrings.put(name, getNamedResourceString(context, name, def));
        }
        return cachedResourceStrings.get(name);
    }

    public static String getCachedResourceString(@NotNull Context context, String name, String def,
                                                 @Nullable Object... formatArgs)
    {
        String value = getCachedResourceString(context, name, def);
        if(value != null && formatArgs != null && formatArgs.length > 0)
        {
            // Formatting happens on every call against the cached raw string, so the cache never
            // holds formatted text.
            value = String.format(value, formatArgs);
        }
        return value;
    }

}
