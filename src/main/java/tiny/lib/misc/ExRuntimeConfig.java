/*
 * Singleton, created lazily, that reads key=value lines from a file in the external storage root
 * and turns each value into the type of the caller's default. The Holder class creates the
 * instance on the first get. The constructor tries to read the file at once; if storage is not
 * mounted then, initialized stays false and getVal tries again on each call. String, Boolean and
 * Integer defaults are converted; any other type keeps its default and an error is logged.
 */
package tiny.lib.misc;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.io.InputFileReader;

/**
 * Reads key=value lines from "&lt;package name&gt;.config.txt" in the external storage root.
 */

public final class ExRuntimeConfig {
    @Nullable final File configFile;
    final HashMap<String, String> vars = new HashMap<>();
    /**
     * Set once storage is mounted, whether or not the file exists, so a file created later is
     * never read.
     */
    boolean initialized;

    @NotNull
    static ExRuntimeConfig get() {
        return Holder.inst;
    }

    ExRuntimeConfig() {
        File f = Environment.getExternalStorageDirectory();
        if (f == null) configFile = null;
        else {
            configFile = new File(f, ExFactory.getPackageName() + ".config.txt");
            readConfigIfNeed();
        }
    }

    private void readConfigIfNeed() {
        if (initialized) return;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            if (configFile.exists() && configFile.isFile())
                parseConfig();
            initialized = true;
        }
    }

    private void parseConfig() {
        InputFileReader is = null;
        try {
            is = InputFileReader.create(configFile);
            while (true) {
                String line = is.readLine();
                if (line == null) break;
                // Splits at the first '='. For example "debug = yes" gives key "debug" and value
                // "yes", and "url=a=b" gives "url" and "a=b". A line without '=' is skipped, and a
                // later duplicate key overwrites the earlier one.
                int pos = line.indexOf('=');
                if (pos < 0) continue;
                String k = line.substring(0, pos).trim();
                String v = line.substring(pos + 1).trim();
                vars.put(k, v);
            }
        } catch (Exception ignored) {
            L.e("fail to parse RuntimeConfig", ignored);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Matches without regard to case, so "Y" gives TRUE and "0" gives FALSE; any other text, such
     * as "maybe", returns def.
     */
    private Boolean parse(String s, Boolean def) {
        s = s.toLowerCase();
        if ("true".equals(s) || "1".equals(s) || "yes".equals(s) || "t".equals(s) || "y".equals(s))
            def = Boolean.TRUE;
        else if ("false".equals(s) || "0".equals(s) || "no".equals(s) || "f".equals(s) || "n".equals(s))
            def = Boolean.FALSE;
        return def;
    }

    /**
     * "42" gives 42, while "0x10" or "4.2" fail to parse and return def.
     */
    private Integer parse(String s, Integer def) {
        s = s.toLowerCase();
        try {
            def = Integer.parseInt(s);
        } catch (Exception ignored) {
            // keep default value
        }
        return def;
    }

    @SuppressWarnings("unchecked")
    public <T> T getVal(String varName, T defVal) {
        // Checks again under the class lock, so concurrent first calls read the file only once.
        if (!initialized)
            synchronized (ExRuntimeConfig.class) {
                if (!initialized)
                    readConfigIfNeed();
            }
        String val = vars.get(varName);
        // The conversion follows the runtime class of defVal. For example, getVal("debug", false)
        // with "yes" stored returns TRUE. A null default falls into the logging branch and returns
        // null.
        if (val != null)
            if (defVal instanceof String)
                defVal = (T) val;
            else if (defVal instanceof Boolean)
                defVal = (T) parse(val, (Boolean) defVal);
            else if (defVal instanceof Integer)
                defVal = (T) parse(val, (Integer) defVal);
            else
                L.e("RuntimeConfig: unknown conversion from String(%s) to class '%s'",
                        val, defVal == null ? "null" : defVal.getClass().getSimpleName());
        return defVal;
    }

    private static final class Holder {
        static final ExRuntimeConfig inst = new ExRuntimeConfig();
    }
}
