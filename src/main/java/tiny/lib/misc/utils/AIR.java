/*
 * Maps fully qualified resource names such as "android.R.<type>.<name>" or
 * "com.android.internal.R.<type>.<name>" to values by reflection on nested R classes. resolveField
 * chooses the prefix, splits type from field name, loads the nested class once per type into one
 * of two maps, and returns the accessible field. r reads int fields and ra int-array fields, and
 * both memoize results in one cache keyed by the full name. throwIfNotFound switches between
 * returning a fallback and throwing when a prefix or field is not found. All maps are plain
 * HashMaps with no locking.
 */
package tiny.lib.misc.utils;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AIR {

	/**
	 * Global switch that affects every later lookup in r, ra and resolveField.
	 */
	private static boolean throwIfNotFound = false;
	/**
	 * Nested classes use '$', so the dotted "com.android.internal.R." names are loaded under this
	 * form.
	 */
	private static final String INTERNAL_CLASS_PREFIX = "com.android.internal.R$";
	private static final String INTERNAL_PREFIX = "com.android.internal.R.";
	private static final String PUBLIC_CLASS_PREFIX = "android.R$";
	private static final String PUBLIC_PREFIX = "android.R.";
	@NotNull
	private static final HashMap<String, Class<?>> typesInternal = new HashMap<String, Class<?>>();
	@NotNull
	private static final HashMap<String, Class<?>> typesPublic = new HashMap<String, Class<?>>();

	@NotNull
	private static final HashMap<String, Object> cache = new HashMap<String, Object>();

	@NotNull
	private static Class<?> findResClass(String classPrefix, String type) {
		// e.g. "android.R$" + "string" gives "android.R$string"; a load failure always throws,
		// whatever throwIfNotFound says.
		final String name = classPrefix + type;
		try {
			return Class.forName(name);
		}
		catch( Exception ex ) {
			throw new RuntimeException("Can't find class '" + name + "'");
		}
	}

	private static void putResClass(String type) {
		typesInternal.put(type, findResClass(INTERNAL_CLASS_PREFIX, type));
		typesPublic.put(type, findResClass(PUBLIC_CLASS_PREFIX, type));
	}

	@NotNull
	private static Class<?> findResClass(@NotNull HashMap<String, Class<?>> stettedTypes, String type, String classPrefix) {
		// A class is stored only after it loads, since a failed load throws before put.
		Class<?> ret = stettedTypes.get(type);
		if( ret == null ) {
			ret = findResClass(classPrefix, type);
			stettedTypes.put(type, ret);
		}
		return ret;
	}

	@Nullable
	private static Field resolveField(@NotNull String name) {
		final HashMap<String, Class<?>> stettedTypes;
		final String prefix;
		final String classPrefix;
		if( name.startsWith(INTERNAL_PREFIX) ) {
			stettedTypes = typesInternal;
			prefix = INTERNAL_PREFIX;
			classPrefix = INTERNAL_CLASS_PREFIX;
		} else if( name.startsWith(PUBLIC_PREFIX) ) {
			stettedTypes = typesPublic;
			prefix = PUBLIC_PREFIX;
			classPrefix = PUBLIC_CLASS_PREFIX;
		} else {
			if( throwIfNotFound )
				throw new RuntimeException("Unknown prefix of resource '" + name + "'");
			return null;
		}
		// "<type>.<name>" after the prefix
		String raw = name.substring(prefix.length());
		// e.g. "android.R.string.ok" leaves raw "string.ok", i = 6, type "string", field "ok"; i <
		// 1 rejects both no dot and an empty type, even with throwIfNotFound off.
		int i = raw.indexOf('.');
		if( i < 1 )
			throw new RuntimeException("Not a valid fq resource name " + name);
		final Field ret;
		final Class<?> resClass = findResClass(stettedTypes, raw.substring(0, i), classPrefix);
		raw = raw.substring(i + 1);
		try {
			// Only fields declared on that exact class are found; setAccessible lets non-public
			// ones be read.
			ret = resClass.getDeclaredField(raw);
			ret.setAccessible(true);
		} catch( Exception ex ) {
			if( throwIfNotFound )
				throw new RuntimeException("Can't find resource " + name, ex);
			return null;
		}
		return ret;
	}

	public static void setThrowIfNotFound(boolean is) {
		throwIfNotFound = is;
	}

	public static int r(@Nullable String name) {
		// Falls back to 0 when the field is missing and throwing is off.
		return r(name, 0);
	}

	public static int r(@Nullable String name, int rightValue) {
		if( name == null )
			throw new NullPointerException("fqResName is null");
		// Only successful reads are cached, so a missing name is resolved again on every call.
		Integer ico = (Integer) cache.get(name);
		if( ico != null )
			return ico;
		Field f = resolveField(name);
		if( f == null ) {
			if( throwIfNotFound )
				throw new RuntimeException("Can't find field for " + name);
			return rightValue;
		}
		try {
			// R fields are static, so no instance is passed.
			final int ret = f.getInt(null);
			cache.put(name, Integer.valueOf(ret));
			return ret;
		} catch( Exception ex ) {
			throw new RuntimeException("Can't get resource value " + name, ex);
		}
	}

	@Nullable
	public static int[] ra(@Nullable String name) {
		if( name == null )
			throw new NullPointerException("fqResName is null");
		int[] ico = (int[]) cache.get(name);
		// The cached array object itself is returned, so a caller changing it changes what later
		// calls see.
		if( ico != null )
			return ico;
		Field f = resolveField(name);
		if( f == null ) {
			if( throwIfNotFound )
				throw new RuntimeException("Can't find field for " + name);
			return null;
		}
		try {
			int[] ret = (int[]) f.get(null);
			cache.put(name, ret);
			return ret;
		} catch( Exception ex ) {
			throw new RuntimeException("Can't get resource value " + name, ex);
		}
	}

}
