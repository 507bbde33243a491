/*
 * Finds the current process name from /proc/self/cmdline and resolves the app's data directory.
 * The directory comes from the Context's cache dir parent, or failing that from /data/data plus
 * the process name, and null is returned unless it exists as a directory.
 */
package tiny.lib.log;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;
import org.jetbrains.annotations.Nullable;

public final class Utils {
    /**
     * Read name of current process from /proc/self/cmdline
     *
     * @return Name of current process or null if it could not be read
     */
    public static String getCmdline() {
        String ret = null;

        FileInputStream fileInp = null;
        try {
            fileInp = new FileInputStream("/proc/self/cmdline");

            // A single read of up to 1024 bytes. If the file is empty, read returns -1, the loop
            // is skipped and the result stays null.
            byte[] buffer = new byte[1024];
            int len = fileInp.read(buffer);
            for (int i = 0; i < len; ++i) {
                // Stops at the first NUL, space or control byte, which ends the first argument.
                // Bytes at or above 0x80 are negative as signed bytes and also stop the scan.
                if (buffer[i] <= 0x20) {
                    len = i;
                    break;
                }
            }
            if (len > 0) {
                ret = EncodingUtils.getAsciiString(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInp != null) {
                try {
                    fileInp.close();
                } catch (Throwable th) {
                    // skip
                }
            }
        }
        return ret;
    }

    public static File getHomeDirectory(@Nullable Context context) {
        File ret = null;
        if (context != null) {
            // The parent of the cache directory is taken as the app's home.
            ret = context.getCacheDir().getParentFile();
        } else {
            String name = getCmdline();
            if (name != null && name.length() > 0) {
                ret = new File("/data/data", name);
            }
        }
        if (ret != null) {
            // A path that is missing, is not a directory, or whose check throws SecurityException
            // gives null.
            try {
                if (ret.exists() && ret.isDirectory()) {
                    // ok
                } else {
                    ret = null;
                }
            } catch (SecurityException se) {
                ret = null;
            }
        }
        return ret;
    }

}
