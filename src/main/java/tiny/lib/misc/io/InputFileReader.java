/*
 * Opens a text file, or wraps a byte stream, as a BufferedReader while keeping the underlying byte
 * stream. This lets available report that stream's unread bytes and lets close release every
 * layer.
 */
package tiny.lib.misc.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

/**
 * Wrapper for BufferedReader
 *
 */
public class InputFileReader extends BufferedReader {
    /**
     * Set by every overload of create; available() reads from it.
     */
    @Nullable
    InputStream stream;

    @Nullable
    Reader reader;

    protected InputFileReader(@NotNull Reader reader) {
        super(reader);
        this.reader = reader;
    }

    public int available() throws IOException {
        // Counts bytes still unread in the raw stream, not characters, and leaves out what the
        // reader layers have already buffered.
        return stream.available();
    }

    @NotNull
    public static InputFileReader create(@NotNull String fileName) throws IOException {
        InputStream fis = new FileInputStream(fileName);
        // Only this overload decodes as UTF-8. The File and InputStream overloads use the platform
        // default charset.
        InputStreamReader isr = new InputStreamReader(fis, OutputFileWriter.UTF8);

        InputFileReader ret = new InputFileReader(isr);
        ret.stream = fis;

        return ret;
    }

    @NotNull
    public static InputFileReader create(@NotNull File file) throws IOException {
        InputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);

        InputFileReader ret = new InputFileReader(isr);
        ret.stream = fis;

        return ret;
    }

    @NotNull
    public static InputFileReader create(@NotNull InputStream stream) throws IOException {
        InputStreamReader isr = new InputStreamReader(stream);

        InputFileReader ret = new InputFileReader(isr);
        ret.stream = stream;

        return ret;
    }

    @Override
    public void close() {
        // Closes the buffered layer, then the wrapped reader and the byte stream directly,
        // ignoring errors at each step. The fields are nulled so a second close skips them.
        try { super.close(); } catch (IOException ignored) {}

        if (reader != null) {
            try { reader.close(); } catch (IOException ignored) {}
            reader = null;
        }

        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
            stream = null;
        }
    }

    /**
     * Closes reader in safe mode
     * @param reader reader to be closed
     * @return {@code null}
     */
    @Nullable
    public static InputFileReader closeSafe(@Nullable InputFileReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignored) {
                L.i("failed to close reader", ignored);
            }
        }

        // Always returns null so a caller can close and clear its variable in one assignment.
        return null;
    }
}
