/*
 * Stores and reads one named private SharedPreferences file for a subclass, which supplies the
 * file name through getPrefName(). Most keys are string resources resolved through the application
 * context, and most defaults are resource ids. The file and the Resources object are opened lazily
 * on first use and then kept. Reads use the preferences directly. Writes either commit at once or
 * collect changes in the chaining Editor until commit() or apply(). toJSON and fromJSON move the
 * whole file to and from a JSON object of typed entries, and the stream methods wrap them.
 */
package tiny.lib.misc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import tiny.lib.log.L;
import tiny.lib.misc.utils.refs.ref;

/**
 * Bare preferences.
 * Subclass that for your component
 */
public abstract class AbstractConfig
{
	/**
	 * Application context taken in the constructor. It resolves key strings and opens the
	 * preferences file.
	 */
	protected Context mAppContext;
	/**
	 * Set by reloadPrefs the first time getPrefs runs. Nothing shown resets it, so later calls
	 * reuse the same instance.
	 */
	private SharedPreferences mPrefs;
	private Resources mResources;
	/**
	 * Static and shared by every config. getIntf divides stored ints by it and Editor.putIntf
	 * multiplies by it, so 0.75 is stored as 75 and read back as 0.75. Changing it after values
	 * are stored changes how they read: 75 with a factor of 10 reads as 7.5.
	 */
	private static float defaultScaleFactor = 100f;
	/**
	 * Written before, between and after every element of stored string arrays and sets. The text
	 * outside the outermost delimiters is ignored when parsing.
	 */
	@NotNull protected static String defStringArrayDelimiter = ";|;";

	/**
	 * Float to Int coefficient
	 */
	public static void setFloat2IntScaleFactor(float scaleFactor)
	{
		// Applies at once to all instances and to values already stored.
		defaultScaleFactor = scaleFactor;
	}

	/**
	 * Joins all lines without their line breaks, parses the result as a JSONObject and hands it to
	 * fromJSON. Any parse or read exception is logged and gives false. The stream is left open for
	 * the caller to close.
	 */
	public boolean readFromStream(@NotNull InputStream stream, String... excludedKeys)
	{
		boolean result = false;
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
		try
		{
			StringBuilder builder = new StringBuilder();
			String line;
			while((line = bufferedReader.readLine()) != null)
			{
				builder.append(line);
			}
			JSONObject data = new JSONObject(builder.toString());
			fromJSON(data, excludedKeys);
			result = true;
		}
		catch (Exception e)
		{
			L.w("Config", "readFromStream()", e);
		}
		return result;
	}

	/**
	 * Writes the UTF-8 bytes of toJSON() in one call and returns false if anything throws. The
	 * stream is neither flushed nor closed here.
	 */
	public boolean writeToStream(@NotNull OutputStream stream, String... excludedKeys)
	{
		boolean result = false;
		try
		{
			JSONObject outObject = toJSON(excludedKeys);
			byte[] bytes = outObject.toString().getBytes("UTF-8");
			stream.write(bytes);
			result = true;
		}
		catch (Exception e)
		{
			L.e("Config.writeToStream()", e);
		}
		return result;
	}

	/**
	 * Each stored key becomes an object holding its value and its value's simple class name. An
	 * int 5 under "volume" becomes {"volume":{"value":5,"type":"Integer"}}. A null value gets type
	 * "null" and no "value". A key that fails to serialise is logged and left out. Types other
	 * than String, Float, Integer, Long and Boolean are still written, but fromJSON does not
	 * restore them.
	 */
	@NotNull
	public JSONObject toJSON(@Nullable String... excludedKeys)
	{
		Map<String,?> data = getPrefs().getAll();
		if(excludedKeys != null)
		{
			for(String key : excludedKeys)
				data.remove(key);
		}

		JSONObject outObject = new JSONObject();
		Set<String> keys = data.keySet();
		for( String key : keys )
		{
			JSONObject object = new JSONObject();
			Object value = data.get(key);
			try
			{
				if(value != null)
				{
					object.put("value", value);
					object.put("type" , value.getClass().getSimpleName());
					L.d("Config", "writing key: '%s', type: '%s', value: '%s'", key, value.getClass().getSimpleName(), value);
				}
				else
				{
					object.put("type" , "null");
					L.d("Config", "writing key: '%s', type: '%s', value: '%s'", key, "null", "null");
				}
				outObject.put(key, object);
			}
			catch (Exception e)
			{
				L.e("Error", e);
			}

		}
		return outObject;
	}

	/**
	 * Two phases. Every stored key except the excluded ones is removed and committed. Then each
	 * entry of data is written by its "type" and committed. Excluded keys keep their stored
	 * values, but an excluded key that also appears in data is still imported. Stored keys that
	 * data lacks end up deleted.
	 */
	public void fromJSON(@NotNull JSONObject data, @Nullable String... excludedKeys)
	{
		Map<String,?> allPrefs = getPrefs().getAll();
		if(excludedKeys != null)
		{
			for (String key : excludedKeys)
				allPrefs.remove(key);
		}
		SharedPreferences.Editor editor = getPrefs().edit();
		for(String key : allPrefs.keySet())
			editor.remove(key);
		editor.commit();
		editor = getPrefs().edit();
		for( Iterator<String> i =  data.keys(); i.hasNext(); )
		{
			String key = i.next();
			try
			{
				if(data.has(key))
				{
					JSONObject value = data.getJSONObject(key);
					String dataType = value.getString("type");
					// A "null" entry has no "value", so this call throws and the catch skips the
					// key. Entries with an unrecognised type fall through every branch and are
					// skipped too.
					L.d("Config", "reading key: '%s', type: '%s', value: '%s'", key, dataType, value.get("value"));
					if (String.class.getSimpleName().equals(dataType))
					{
						editor.putString(key, value.getString("value"));
					} else if (Float.class.getSimpleName().equals(dataType) || float.class.getSimpleName().equals(dataType))
					{
						// JSON numbers come back as double, so the value is narrowed to float
						// here.
						editor.putFloat(key, (float) value.getDouble("value"));
					} else if (Integer.class.getSimpleName().equals(dataType) || int.class.getSimpleName().equals(dataType))
					{
						editor.putInt(key, value.getInt("value"));
					} else if (Long.class.getSimpleName().equals(dataType) || long.class.getSimpleName().equals(dataType))
					{
						editor.putLong(key, value.getLong("value"));
					} else if (Boolean.class.getSimpleName().equals(dataType) || boolean.class.getSimpleName().equals(dataType))
					{
						editor.putBoolean(key, value.getBoolean("value"));
					}
				}
			}
			catch (Exception e)
			{
                L.w("Config", "fromJSON()", e);
			}
		}
		// Per-key failures were caught above, so the entries that parsed are still committed.
		editor.commit();
	}

	/**
	 * @param context - any context; its application context is kept
	 */
	protected AbstractConfig(@NotNull Context context)
	{
		// Only the application context is kept, so the config does not hold the caller's activity
		// or service.
		mAppContext = context.getApplicationContext();
	}
	
	public final SharedPreferences getPrefs()
	{
		if( mPrefs == null)
		{
			reloadPrefs();
		}
		return mPrefs;
	}

	public final Resources getResources()
	{
		if(mResources == null)
		{
			mResources = mAppContext.getResources();
		}
		return mResources;
	}

	/**
	 * Opens the file only when none is open yet. The unchecked cast returns the subclass type for
	 * chaining, so a wrong target type fails with ClassCastException at the caller.
	 */
	@NotNull public <T extends AbstractConfig> T reloadPrefs()
	{
		if( mPrefs == null)
		{
			mPrefs = mAppContext.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
		}
		return (T)this;
	}

	/**
	 * Name of the file opened in MODE_PRIVATE. Changing it makes all stored values appear missing.
	 */
	@NotNull public abstract String getPrefName();

	/**
	 * Each call wraps a fresh platform editor. Its changes are written only by its own commit() or
	 * apply().
	 */
	@NotNull public Editor edit()
	{
		return new Editor(getPrefs().edit());
	}

	/**
	 * Lets callers pass an editor they already hold so several helpers batch into one write. A new
	 * one is made only for null.
	 */
	@NotNull public Editor edit(@Nullable Editor editor)
	{
		return (editor == null) ? new Editor(getPrefs().edit()) : editor;
	}

	/**
	 * Creates the editor on first use and stores it in the holder, so later calls with the same
	 * holder share one batch. Pair it with apply(ref).
	 */
	public Editor edit(@NotNull ref<Editor> oldInstanceRef)
	{
		Editor result;
		if (oldInstanceRef.v != null)
		{
			result = oldInstanceRef.v;
		} else
		{
			oldInstanceRef.v = new Editor(getPrefs().edit());
			result = oldInstanceRef.v;
		}
		return result;
	}

	@NotNull public Editor edit(SharedPreferences.Editor editor)
	{
		return new Editor(editor);
	}

	/**
	 * With no editor in the holder nothing was changed, so there is nothing to write.
	 */
	public void apply(@NotNull ref<Editor> editorRef)
	{
		if( editorRef.v != null )
		{
			editorRef.v.apply();
		}
	}

	/**
	 * Keys are string resource texts, so changing a key resource's text orphans the value stored
	 * under the old text.
	 */
	@NotNull public final String getKey(int resId)
	{
		return mAppContext.getString(resId);
	}

	/**
	 * Formats the resource as a pattern, for keys that vary per item, as used by Editor.remove
	 * with format parameters.
	 */
	@NotNull public final String getKey(int resPattern, Object... params)
	{
		return mAppContext.getString(resPattern, params);
	}

	public final boolean hasKey(int keyResId)
	{
		return getPrefs().contains(getKey(keyResId));
	}

	/**
	 * Resource id 0 means no default. This one returns null, and the numeric and boolean readers
	 * below return 0 or false.
	 */
	@Nullable public final String getResString(int resId)
	{
		return (resId != 0) ? getResources().getString(resId) : null;
	}

	public final int getResInt(int resId)
	{
		return (resId != 0) ? getResources().getInteger(resId) : 0;
	}

	public final int getResColor(int resId)
	{
		return (resId != 0) ? getResources().getColor(resId) : 0;
	}

	/**
	 * Reads an integer resource, so the default for the long getters is limited to int range.
	 */
	public final int getResLong(int resId)
	{
		return (resId != 0) ? getResources().getInteger(resId) : 0;
	}

	public final boolean getResBoolean(int resId)
	{
		return (resId != 0) && getResources().getBoolean(resId);
	}

	/**
	 * Parses a string resource, so "1.5" gives 1.5f and a non-numeric text throws
	 * NumberFormatException. Getters resolve defaults before the lookup, so this runs on every
	 * read even when a value is stored.
	 */
	public final float getResFloat(int resId)
	{
		return (resId != 0) ? Float.parseFloat(getResString(resId)) : 0f;
	}

	public final String getString(@NotNull SharedPreferences prefs, int keyResId, int defaultResId)
	{
		return prefs.getString(getKey(keyResId), getResString(defaultResId));
	}

	public final int getInt(@NotNull SharedPreferences prefs, int keyResId, int defaultResId)
	{
		return prefs.getInt(getKey(keyResId), getResInt(defaultResId));
	}

	public final void putInt(int keyResId, int value)
	{
		putInt(getPrefs(), keyResId, value);
	}

	public final void putInt(@NotNull SharedPreferences prefs, int keyResId, int value)
	{
		// commit() writes synchronously and its result is discarded here.
		putInt(prefs.edit(), keyResId, value).commit();
	}

	@NotNull public final SharedPreferences.Editor putInt(@NotNull SharedPreferences.Editor prefs, int keyResId, int value)
	{
		return prefs.putInt(getKey(keyResId), value);
	}

	public final void putLong(int keyResId, long value)
	{
		putLong(getPrefs(), keyResId, value);
	}

	public final void putLong(@NotNull SharedPreferences prefs, int keyResId, long value)
	{
		putLong(prefs.edit(), keyResId, value).commit();
	}

	@NotNull public final SharedPreferences.Editor putLong(@NotNull SharedPreferences.Editor prefs, int keyResId, long value)
	{
		return prefs.putLong(getKey(keyResId), value);
	}

	/**
	 * For numbers kept as strings. parseInt throws NumberFormatException when the text is not an
	 * integer, or when nothing is stored and defaultResId is 0 and so yields null.
	 */
	public final int getIntFromString(@NotNull SharedPreferences prefs, int keyResId, int defaultResId)
	{
		return Integer.parseInt(getString(prefs, keyResId, defaultResId));
	}

	public final boolean getBoolean(@NotNull SharedPreferences prefs, int keyResId, int defaultResId)
	{
		return prefs.getBoolean(getKey(keyResId), getResBoolean(defaultResId));
	}

	public final boolean getBoolean(int keyResId, int defaultResId)
	{
		return getPrefs().getBoolean(getKey(keyResId), getResBoolean(defaultResId));
	}

	public final boolean getBoolean(@NotNull String key, int defaultResId)
	{
		return getPrefs().getBoolean(key, getResBoolean(defaultResId));
	}

	public final float getFloat(@NotNull SharedPreferences prefs, int keyResId, int defaultResId)
	{
		return prefs.getFloat(getKey(keyResId), getResFloat(defaultResId));
	}

	public final float getFloat(int keyResId, int defaultResId)
	{
		return getPrefs().getFloat(getKey(keyResId), getResFloat(defaultResId));
	}

	public final float getFloat(@NotNull String key, int defaultResId)
	{
		return getPrefs().getFloat(key, getResFloat(defaultResId));
	}

	public final void putBoolean(int keyResId, boolean value)
	{
		putBoolean(getPrefs(), keyResId, value);
	}

	public final void putBoolean(@NotNull String key, boolean value)
	{
		putBoolean(getPrefs(), key, value);
	}

	public final void putBoolean(@NotNull SharedPreferences prefs, int keyResId, boolean value)
	{
		putBoolean(prefs.edit(), keyResId, value).commit();
	}

	public final void putBoolean(@NotNull SharedPreferences prefs, @NotNull String key, boolean value)
	{
		putBoolean(prefs.edit(), key, value).commit();
	}

	@NotNull public final SharedPreferences.Editor putBoolean(@NotNull SharedPreferences.Editor prefs, @NotNull String key, boolean value)
	{
		return prefs.putBoolean(key, value);
	}

	@NotNull public final SharedPreferences.Editor putBoolean(@NotNull SharedPreferences.Editor prefs, int keyResId, boolean value)
	{
		return prefs.putBoolean(getKey(keyResId), value);
	}

	public final String getString(int keyResId, int defaultResId)
	{
		return getPrefs().getString(getKey(keyResId), getResString(defaultResId));
	}

	public final String getString(String key, String defaultValue)
	{
		return getPrefs().getString(key, defaultValue);
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void putString(int keyResId, String value)
	{
		putString(getPrefs(), keyResId, value);
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void putString(String key, String value)
	{
		putString(getPrefs().edit(), key, value).commit();
	}

	public final void putString(@NotNull SharedPreferences prefs, int keyResId, String value)
	{
		putString(prefs.edit(), keyResId, value).commit();
	}

	public final void putString(@NotNull SharedPreferences prefs, String key, String value)
	{
		putString(prefs.edit(), key, value).commit();
	}

	@NotNull public final SharedPreferences.Editor putString(@NotNull SharedPreferences.Editor prefs, int keyResId, String value)
	{
		return prefs.putString(getKey(keyResId), value);
	}

	@NotNull public final SharedPreferences.Editor putString(@NotNull SharedPreferences.Editor prefs, String key, String value)
	{
		return prefs.putString(key, value);
	}

	public final int getInt(int keyResId, int defaultResId)
	{
		return getPrefs().getInt(getKey(keyResId), getResInt(defaultResId));
	}

	/**
	 * Enums are stored as ints. The stored or default int is handed with the class to Enums.from.
	 */
	@NotNull public final <E extends Enum> E getEnum(@NotNull Class<E> e, int keyResId, int defaultResId)
	{
		int v = getInt(keyResId,defaultResId);
		return Enums.from(e, v);
	}

	/**
	 * Reads an int stored in scaled units and divides it. With factor 100, a stored 250 reads as
	 * 2.5. The default resource must also be in scaled units.
	 */
	public final float getIntf(int keyResId, int defaultResId, float scaleFactor)
	{
		return getPrefs().getInt(getKey(keyResId), getResInt(defaultResId)) / scaleFactor;
	}

	public final float getIntf(int ketResId, int defaultResId)
	{
		return getIntf(ketResId, defaultResId, defaultScaleFactor);
	}

	/**
	 * Same stored int as getInt, but the default comes from a color resource.
	 */
	public final int getColor(int keyResId, int defaultResId)
	{
		return getPrefs().getInt(getKey(keyResId), getResColor(defaultResId));
	}

	public final long getLong(int keyResId, int defaultResId)
	{
		return getPrefs().getLong(getKey(keyResId), getResLong(defaultResId));
	}

	public final long getLong(@NotNull String key, int defaultResId)
	{
		return getPrefs().getLong(key, getResLong(defaultResId));
	}

	public final int getIntFromString(int keyResId, int defaultResId)
	{
		return Integer.parseInt(getPrefs().getString(getKey(keyResId), getResString(defaultResId)));
	}

	@Nullable public final String[] getResStringArray(int resId)
	{
		return (resId == 0 ) ? null : getResources().getStringArray(resId);
	}

	/**
	 * A missing key gives defaultArray. A stored empty string, which is what an empty or null
	 * array is written as, gives an empty array instead of the default.
	 */
	@Nullable public static String[] getStringArray(@NotNull SharedPreferences prefs, String key, String[] defaultArray)
	{
		return ArrayUtils.stringToStringArray(prefs.getString(key,null), defaultArray, defStringArrayDelimiter);
	}

	@SuppressWarnings("UnusedDeclaration")
	@Nullable public final String[] getStringArray(int keyResId, int defaultResId )
	{
		return getStringArray(getPrefs(), mAppContext.getString(keyResId), getResStringArray(defaultResId));
	}

	@Nullable public static Set<String> getStringSet(@NotNull SharedPreferences prefs, String key, Set<String> defaultSet)
	{
		return ArrayUtils.stringToStringSet(prefs.getString(key, null), defaultSet, defStringArrayDelimiter);
	}

	/**
	 * Passes null as the default so a missing key can fall back to the string-array resource,
	 * copied into a new HashSet. The result is never null; with defaultResId 0 it is empty.
	 */
	@NotNull public final Set<String> getStringSet(int keyResId, int defaultResId )
	{
		Set<String> ret = getStringSet(getPrefs(), mAppContext.getString(keyResId), null);
		if(ret == null)
		{
			String[] def = getResStringArray(defaultResId);
			ret = new HashSet<String>(def != null ? def.length : 0);
			if(def != null)
				Collections.addAll(ret, def);
		}
		return ret;
	}

	/**
	 * Items that do not parse become 0. A missing key with no default resource gives an empty
	 * array, not null.
	 */
	@NotNull public final float[] getFloatArray(int keyResId, int defaultResId)
	{
		String[] items = getStringArray(keyResId,defaultResId);
		float[] ret;
		if(items == null)
		{
			ret = new float[0];
		} else
		{
			ret = new float[items.length];
			for(int i = 0;i<items.length;i++)
			{
				try
				{
					ret[i] = Float.parseFloat(items[i]);
				}
				catch (NumberFormatException e)
				{
					ret[i] = 0f;
				}
			}
		}
		return ret;
	}

	public static void putStringArray(@NotNull SharedPreferences.Editor prefs, String key, String[] array)
	{
		prefs.putString(key, ArrayUtils.stringArrayToString(array, defStringArrayDelimiter));
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void putStringArray(@NotNull SharedPreferences.Editor prefs, int keyResId, String[] array)
	{
		prefs.putString(mAppContext.getString(keyResId), ArrayUtils.stringArrayToString(array, defStringArrayDelimiter));
	}

	public static void putStringSet(@NotNull SharedPreferences.Editor prefs, String key, Set<String> set)
	{
		prefs.putString(key, ArrayUtils.stringSetToString(set, defStringArrayDelimiter));
	}

	/**
	 * Inner class, so key ids resolve through the enclosing config's context. Every put returns
	 * this for chaining, and nothing is stored until commit() or apply().
	 */
	public class Editor
	{
		private SharedPreferences.Editor mEditor;
		
		/**
		 * Class to easy edit SharedPreferences. Chaining editor putXXX methods
		 * @param editor - sharedpref's editor
		 */
		Editor(SharedPreferences.Editor editor)
		{
			mEditor = editor;
		}

		@NotNull public Editor putInt(int keyResId, int value)
		{
			mEditor.putInt(getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putInt(@NotNull String key, int value)
		{
			mEditor.putInt(key, value);
			return this;
		}

		@NotNull public Editor putLong(int keyResId, long value)
		{
			mEditor.putLong(getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putLong(@NotNull String key, long value)
		{
			mEditor.putLong(key, value);
			return this;
		}

		@NotNull public Editor putFloat(int keyResId, float value)
		{
			mEditor.putFloat(getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putFloat(@NotNull String key, float value)
		{
			mEditor.putFloat(key, value);
			return this;
		}

		@NotNull public Editor putIntf(int keyResId, float value, float scaleFactor)
		{
			// The product is truncated toward zero, so 0.756 at factor 100 is stored as 75.
			mEditor.putInt(getKey(keyResId), (int) (value * scaleFactor));
			return this;
		}

		@NotNull public Editor putIntf(@NotNull String key, float value, float scaleFactor)
		{
			mEditor.putInt(key, (int) (value * scaleFactor));
			return this;
		}

		@NotNull public Editor putIntf(int keyResId, float value)
		{
			putIntf(keyResId,value,defaultScaleFactor);
			return this;
		}

		@NotNull public Editor putIntf(@NotNull String key, float value)
		{
			putIntf(key,value,defaultScaleFactor);
			return this;
		}

		@NotNull public Editor putBoolean(int keyResId, boolean value)
		{
			mEditor.putBoolean(getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putBoolean(@NotNull String key, boolean value)
		{
			mEditor.putBoolean(key, value);
			return this;
		}

		@NotNull public Editor putString(int keyResId, String value)
		{
			mEditor.putString(getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putString(String key, String value)
		{
			mEditor.putString(key, value);
			return this;
		}

		@NotNull public Editor putStringArray(int keyResId, String[] value)
		{
			AbstractConfig.putStringArray(mEditor, getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putStringArray(String key, String[] value)
		{
			AbstractConfig.putStringArray(mEditor, key, value);
			return this;
		}

		@NotNull public Editor putStringSet(int keyResId, Set<String> value)
		{
			AbstractConfig.putStringSet(mEditor, getKey(keyResId), value);
			return this;
		}

		@NotNull public Editor putStringSet(String key, Set<String> value)
		{
			AbstractConfig.putStringSet(mEditor, key, value);
			return this;
		}

		@NotNull public Editor putFloatArray(String key, @NotNull float[] value)
		{
			String[] items = new String[value.length];
			for(int i = 0; i < value.length; i++)
			{
				// A null Locale applies no localization, so the decimal separator stays '.' and
				// Float.parseFloat in getFloatArray can read it back. 1.5 becomes "1.500000".
				items[i] = String.format((Locale) null, "%f", value[i]);
			}
			return putStringArray(key,items);
		}

		@NotNull public Editor putFloatArray(int keyResId, @NotNull float[] value)
		{
			return putFloatArray(getKey(keyResId), value);
		}

		@NotNull public Editor remove(int keyResId)
		{
			mEditor.remove(getKey(keyResId));
			return this;
		}

		/**
		 * Removes a key built from a pattern resource and these parameters, as getKey(int,
		 * Object...) builds it.
		 */
		@NotNull public Editor remove(int keyResId, Object... formatParams)
		{
			mEditor.remove(getKey(keyResId, formatParams));
			return this;
		}

		/**
		 * Synchronous. It returns whether the write succeeded.
		 */
		public boolean commit()
		{
			return mEditor.commit();
		}

		public void apply()
		{
			// SharedPreferences.Editor.apply() exists from API level 9. Older systems fall back to
			// a synchronous commit.
			if( Build.VERSION.SDK_INT>=9)
				mEditor.apply();
			else
				mEditor.commit();
		}
	}
}
