package tiny.lib.misc.utils;

import tiny.lib.misc.io.AbstractLibInputStream;

/**
 * The native library behind LicenseHelper and the resource binding of ExActivityHelper. This
 * project embeds no binary of it, so loading it fails (LoadNativeFailed).
 */
public class TinyMiscNativeStreamsDescr implements NativeLibraryDataStreams {
    @Override
    public AbstractLibInputStream getNativeStream(NativeLoader.Arch arch) {
        return null;
    }

    @Override
    public String getName() {
        return "tinymisc";
    }
}
