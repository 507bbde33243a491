package tiny.lib.misc.utils;

import tiny.lib.misc.io.AbstractLibInputStream;

/** Describes a native library embedded in the app: its name and its binary for each arch. */
public interface NativeLibraryDataStreams {
    /** The library's binary for the arch, or null when none is embedded for it. */
    AbstractLibInputStream getNativeStream(NativeLoader.Arch arch);

    String getName();
}
