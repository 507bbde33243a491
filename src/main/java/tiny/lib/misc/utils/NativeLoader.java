package tiny.lib.misc.utils;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.io.AbstractLibInputStream;

/**
 * Loader for native libraries. It works with libraries provided by platform 
 * and libraries embedded into external or etc library providers.
 * In the first case there are only one method {@link #loadLibrarySafe(String)} 
 * what will load library and hide an exception if something wrong.
 * Embedded library must be declared as implementation interface inherited 
 * from {@link NativeLibraryDataStreams} class. After declaring you can load 
 * libraries as {@link System#loadLibrary(String)} by familiar method 
 * {@code NativeLoader.loadLibrary(ILibWrap.class)}.
 *
 * @see NativeLibraryDataStreams
 */
public class NativeLoader {
    /**
     * When true, extracted library files are left in the cache directory instead of being deleted.
     */
    private static final boolean DEBUG = false;

    /**
     * Defines the order for available CPUs architectures for land what to load if there
     * are one. Name must be the typical Android ABI architecture name
     * what library placed inside <pre>
     *   lib/armeabi-7a
     *   ...
     * </pre> folder of an application
     */
    public enum Arch {
        /**
         * Order matters, because arch2Arch returns the first entry whose name is a prefix of the
         * ABI. Longer names must stay ahead of shorter ones they start with: "armeabi-v7a" must
         * match ArmeabiV7 before Armeabi, and "x86_64" must match before "x86".
         */
        Arm64eabiV8("arm64-v8a", "a64"),
        ArmeabiV7("armeabi-v7", "a7"),
        Armeabi("armeabi", "a5"),
        Mips64("mips64", "m64"),
        MipsR2Sf("mips-r2-sf",  "m2s"),
        MipsR2("mips-r2",  "m2"),
        Mips("mips",  "m"),
        x86_64("x86_64", "x86_64"),
        x86("x86", "x86"),
        /**
         * The empty name is a prefix of every string, so any ABI not matched earlier maps here,
         * and this entry must stay last. Its empty suffix means no suffix in file names.
         */
        empty("", "");

        public final String name;
        public final String suffix;

        private Arch(String name, String suffix) {
            this.name = name;
            this.suffix = suffix;
        }
    }

    @NotNull
    private static HashMap<Class<?>, Boolean> loadedInternalLibs = new HashMap<Class<?>, Boolean>();
    @NotNull
    private static HashMap<String, Boolean> loadedExternalLibs = new HashMap<String, Boolean>();
    
    private static NativeLoader.Arch[] cpuAbis;
    private static NativeLoader.Arch[] cpuAbisWithEmpty;
    static {
        final ArrayList<Arch> cpuAbis = new ArrayList<Arch>(10);
        String arch = Build.CPU_ABI;
        do {
            Arch a = arch2Arch(arch);
            // Different strings can map to the same Arch, so duplicates are skipped to keep each
            // arch tried once.
            if (!cpuAbis.contains(a)) {
                cpuAbis.add(a);
            }
            int pos = arch.lastIndexOf('-');
            arch = pos < 0 ? "" : arch.substring(0, pos);
        } while (arch.length() > 0);
        NativeLoader.cpuAbis = cpuAbis.toArray(new NativeLoader.Arch[cpuAbis.size()]);
        
        // toArray has already copied the list into cpuAbis, so adding Arch.empty here affects only
        // cpuAbisWithEmpty.
        cpuAbis.add(Arch.empty);
        NativeLoader.cpuAbisWithEmpty = cpuAbis.toArray(new NativeLoader.Arch[cpuAbis.size()]);
    }
    
    /**
     * Find available lib source by provided arch. This implementation traverse 
     * avaible archs by order {@link #cpuAbis} and return first found instance.
     * 
     * @param descr arch to stream provider
     * @return {@code null} if descr not provide any {@link AbstractLibInputStream} for provided archs.
     */
    @Nullable
    private static AbstractLibInputStream findEmbeddedLibStream(@NotNull NativeLibraryDataStreams descr) {
        AbstractLibInputStream ret = null;
        // The first non-null stream in preference order wins. Arch.empty is never offered to
        // embedded providers.
        for (Arch a : cpuAbis) {
            ret = descr.getNativeStream(a);
            if (ret != null) break;
        }
        return ret;
    }

    /**
     * Declare name mapping between {@link Build#CPU_ABI} and predefined {@link Arch} list.
     * 
     * @param arch string name for {@link Build#CPU_ABI}, maybe {@code null}
     * @return {@link Arch} instance for arch provided or {@link Arch#Armeabi} if {@code arch}
     * is {@code null} or empty
     * @throws RuntimeException if {@code arch} is unsupported
     */
    @NotNull
    public static Arch arch2Arch(@Nullable String arch) {
        // A null or empty ABI is treated as plain armeabi.
        if (StrUtils.isNullOrEmpty(arch)) {
            return Arch.Armeabi;
        }
        arch = arch.toLowerCase();
        for (final Arch a : Arch.values()) {
            if (arch.startsWith(a.name)) {
                return a;
            }
        }
        throw new RuntimeException("Unsupported arch " + arch);
    }

    /**
     * Embedded system for loading native libs. Resolve native libraries instances 
     * from interface what inherits from {@link NativeLibraryDataStreams}. See more 
     * info about {@link NativeLibraryDataStreams}.
     * 
     * @param libClass internal lib name to load. See description for more info.
     */
    public static void loadLibrary(@NotNull final Class<? extends NativeLibraryDataStreams> libClass) {
        // Only successful loads are recorded. A failure throws without recording, so a later call
        // tries again.
        final Boolean loaded = loadedInternalLibs.get(libClass);
        if (loaded == null || !loaded) {
            final NativeLibraryDataStreams streams = ExFactory.getImplObject(libClass);
            if (streams == null) {
                throw new RuntimeException("Error loading " + libClass.getName());
            }
            final AbstractLibInputStream libStream = findEmbeddedLibStream(streams);
            if (libStream == null) {
                throw new RuntimeException("Can't find library " + streams.getName());
            }
            final File homeDir = ExFactory.getContext().getCacheDir();
            // mkdirs does nothing when the directory already exists.
            homeDir.mkdirs();
            final File libFile = AbstractLibInputStream.getTempFile(homeDir);
            if (libFile == null) {
                throw new RuntimeException("Can't find location of library " + streams.getName());
            }
            
            try {
                if (!libStream.extractToFile(libFile)) {
                    throw new IOException("Unpack error");
                }
                // System.load requires an absolute path.
                System.load(libFile.getAbsolutePath());
                loadedInternalLibs.put(libClass, true);
            } catch (Exception e) {
                ExFactory.sleep(500);
                throw new RuntimeException("Can't extract " + libFile.getAbsolutePath(), e);
            } finally {
                // Deletion also runs after a failed extract or load, so no file is left behind
                // unless DEBUG is set.
                if (!DEBUG) {
                    if (libFile.exists()) {
                        // the extracted copy is no longer needed once loaded
                        libFile.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Load external library resolved by native platform loader (its 
     * provided by packages what may placed anywhere). See {@link System#loadLibrary(String)}.
     * 
     * @param libName external library name.
     * @return {@code true} if lib load succes, {@code false} else.
     * @see tiny.lib.misc.utils.NativeLoader.Arch
     * @see #getCpuArchWithEmpty()
     * @see System#loadLibrary(String)
     */
    public static boolean loadLibrary(final String libName) {
        // The "$$" prefix keeps this overall result apart from entries keyed by full path or plain
        // name that loadSafe and loadLibrarySafe write into the same map; "foo" is stored as
        // "$$foo".
        final String intLibName = "$$" + libName;
        if (!loadedExternalLibs.containsKey(intLibName)) {
            final File appBase = ExFactory.getContext().getFilesDir().getParentFile();
            final File libBase = new File(appBase, "lib");
            // first, look for lib implementation in the application's lib folder
            for (final Arch a : getCpuArchWithEmpty()) {
                // For libName "foo" on ArmeabiV7, the files tried are "libfoo-a7.so", then
                // "libfoo-a5.so", and finally "libfoo.so" from Arch.empty.
                final String suffix = StrUtils.isNullOrEmpty(a.suffix) ? "" : "-" + a.suffix;
                final File libFile = new File(libBase, "lib" + libName + suffix + ".so");
                if (libFile.exists() && loadSafe(libFile.getAbsolutePath())) {
                    loadedExternalLibs.put(intLibName, true);
                    return true;
                }
            }
            // second, let the platform loader resolve the lib by name
            for (final Arch a : getCpuArchWithEmpty()) {
                final String suffix = StrUtils.isNullOrEmpty(a.suffix) ? "" : "-" + a.suffix;
                final String name = libName + suffix;
                // The name goes to System.loadLibrary, so "foo-a7" is resolved by the platform as
                // "libfoo-a7.so".
                if (loadLibrarySafe(name, true)) {
                    loadedExternalLibs.put(intLibName, true);
                    return true;
                }
            }
            L.e("loadLibrary %s failed", libName);
            // Failures are cached too, so later calls return false without searching again.
            loadedExternalLibs.put(intLibName, false);
            return false;
        } else {
            return loadedExternalLibs.get(intLibName);
        }
    }
    
    /**
     * Just request an answer from internal libs cache database {@link #loadedExternalLibs}
     * got as result of {@link #loadSafe(String)} or {@link #loadLibrarySafe(String)} calls.
     *
     * @param libName {@link #loadSafe(String)} or {@link #loadLibrarySafe(String)} argument
     * @return Has been this lib from {@link #loadSafe(String)}, {@link #loadLibrarySafe(String)}
     * or {@link #loadLibrary(String)} loaded before(if previous calls has been done).
     */
    public static boolean isLibraryLoaded(final String libName) {
        // The name is looked up first as a raw key (a path or plain name), then as a
        // loadLibrary(String) result.
        if (loadedExternalLibs.containsKey(libName)) {
            return loadedExternalLibs.get(libName);
        }
        final String intLibName = "$$" + libName;
        return loadedExternalLibs.containsKey(intLibName) ? loadedExternalLibs.get(intLibName) : false;
    }
    
    /**
     * Load native library via described absolute full path and hide exception if present.
     *  
     * @param fullPath mandatory absolute lib path.
     * @return {@code true} if lib load succes, {@code false} else.
     * @see System#load(String)
     */
    public static boolean loadSafe(@NotNull final String fullPath) {
        // Both outcomes are cached, so a path that failed once is never retried. Only
        // UnsatisfiedLinkError is caught; other errors propagate.
        if (loadedExternalLibs.containsKey(fullPath)) {
            return loadedExternalLibs.get(fullPath);
        }
        
        try {
            System.load(fullPath);
            loadedExternalLibs.put(fullPath, true);
            return true;
        } catch (UnsatisfiedLinkError ex) {
            loadedExternalLibs.put(fullPath, false);
            L.e("can't load lib %s", ex, fullPath);
        }
        return false;
    }

    /**
     * Load native library via described <i>libName</i> and hide it exception if present.
     *  
     * @param libName mandatory lib name for load.
     * @param silent be silent in exception present, go only to internal cache logics
     * @return {@code true} if lib load succes, {@code false} else.
     * @see System#loadLibrary(String)
     */
    public static boolean loadLibrarySafe(final String libName, final boolean silent) {
        // Both outcomes are cached under the plain name, as in loadSafe.
        if (loadedExternalLibs.containsKey(libName)) {
            return loadedExternalLibs.get(libName);
        }

        try {
            System.loadLibrary(libName);
            loadedExternalLibs.put(libName, true);
            return true;
        } catch (UnsatisfiedLinkError ex) {
            loadedExternalLibs.put(libName, false);
            if (!silent) {
                L.e("can't load lib %s", ex, libName);
            }
        }
        return false;
    }

    /**
     * Same as {@link #loadLibrarySafe(String, boolean)} with sure without silent.
     *
     */
    public static boolean loadLibrarySafe(final String libName) {
        return loadLibrarySafe(libName, false);
    }
    
    /**
     * Return the order for available CPUs architectures for loading libraries. 
     * 
     * @return ordered architectures list
     * @see Arch
     */
    @NotNull
    public static Arch[] getCpuArch() {
        return cpuAbis;
    }
    
    /**
     * Return the order for available CPUs architectures for loading libraries. 
     * Same as {@link #getCpuArch()} but contains one more architecture with 
     * {@link Arch#empty} name at the end, what is important for loading libs by names.
     * 
     * @see Arch
     * @see #getCpuArch()
     */
    @NotNull
    public static Arch[] getCpuArchWithEmpty() {
        return cpuAbisWithEmpty;
    }
}
