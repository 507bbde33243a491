/*
 * Maps ordinals and names back to enum constants, keeping per-class caches in static
 * ConcurrentHashMaps so that getEnumConstants runs about once per class.
 */
package tiny.lib.misc.utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Enums {

    /**
     * Shared by cacheValues and from; cacheValues only fills it ahead of time.
     */
    private static ConcurrentHashMap<Class<? extends Enum>, Object[]> map = new ConcurrentHashMap<>();

    public static void cacheValues(@NotNull Class<? extends Enum> clazz) {
        // Check and put are separate steps, so a concurrent caller may also store; either array
        // holds the same constants in ordinal order.
        if (map.get(clazz) == null) {
            map.put(clazz, clazz.getEnumConstants());
        }
    }

    @NotNull
    public static <E extends Enum> E from(@NotNull Class<E> enumClazz, int ordinal) {
        Object[] vals = map.get(enumClazz);
        if (vals == null) {
            vals = enumClazz.getEnumConstants();
            map.put(enumClazz, vals);
        }
        // The ordinal indexes the constants array, so a value outside 0 to count-1 throws
        // ArrayIndexOutOfBoundsException.
        return (E) vals[ordinal];
    }

    /**
     * For each enum class, maps lower-cased constant names, and the same names with underscores
     * removed, to their constant.
     */
    private static ConcurrentHashMap<Class<? extends Enum>, HashMap<String, Enum>> mapByName = new ConcurrentHashMap<>();

    @NotNull
    public static <E extends Enum> E parse(@Nullable String name, @NotNull E defValue) {
        if (name != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> clazz = (Class<? extends Enum>) defValue.getDeclaringClass();
            HashMap<String, Enum> map = mapByName.get(clazz);
            if (map == null) {
                map = new HashMap<>();
                Enum[] items = clazz.getEnumConstants();
                for (Enum e:items) {
                    String n = e.name().toLowerCase();
                    map.put(n, e);
                    map.put(n.replaceAll("_+",""), e);
                }
                mapByName.put(clazz, map);
            }
            // Tries the lower-cased input first, then the input with runs of _, : or - removed.
            // For example, FOO_BAR is stored as foo_bar and foobar, so Foo-Bar misses as foo-bar
            // and then matches foobar.
            String s = name.toLowerCase();
            @SuppressWarnings("unchecked")
            E ret = (E) map.get(s);
            if (ret != null) {
                defValue = ret;
            } else {
                @SuppressWarnings("unchecked")
                E ret1 = (E) map.get(s.replaceAll("[_:-]+",""));
                if (ret1 != null) {
                    defValue = ret1;
                }
            }
        }
        // A null or unmatched name yields defValue unchanged.
        return defValue;
    }
}
