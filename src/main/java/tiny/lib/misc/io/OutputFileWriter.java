/*
 * Writes text to a file or an output stream through a BufferedWriter. It also resolves the UTF8
 * charset that InputFileReader uses.
 */
package tiny.lib.misc.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

public class OutputFileWriter extends BufferedWriter {
    public final static Charset UTF8;

    @Nullable
    OutputStream stream;

    @Nullable
    Writer writer;

    static {
        // Resolved once when the class loads. If UTF-8 is not found, UTF8 holds the default
        // charset instead.
        Charset cs;
        try {
            cs = Charset.forName("utf8");
        } catch (UnsupportedCharsetException e) {
            L.i("Can't find UTF8 charset");
            cs = Charset.defaultCharset();
        }
        UTF8 = cs;
    }

    protected OutputFileWriter(@NotNull Writer out) {
        super(out);
        writer = out;
    }

    @NotNull
    public static OutputFileWriter create(@NotNull String fileName) throws IOException {
        OutputStream fos = new FileOutputStream(fileName);
        OutputStreamWriter osw = new OutputStreamWriter(fos, UTF8);
        OutputFileWriter ret = new OutputFileWriter(osw);
        ret.stream = fos;

        return ret;
    }

    @NotNull
    public static OutputFileWriter create(@NotNull OutputStream stream) throws IOException {
        // Uses the platform default charset and leaves stream unset, so the given stream is closed
        // only through the writer chain.
        OutputStreamWriter osw = new OutputStreamWriter(stream);
        return new OutputFileWriter(osw);
    }

    @Override
    public void close() {
        // Closes the buffered layer, which flushes it, then the wrapped writer and the file stream
        // directly, ignoring each error. Nulled fields make a second close skip them.
        try { super.close(); } catch (IOException ignored) {}

        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) {}
            writer = null;
        }

        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
            stream = null;
        }
    }

    @Nullable
    public static OutputFileWriter closeSafe(@Nullable OutputFileWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ignored) {
                L.i("failed to close writer", ignored);
            }
        }

        return null;
    }
}
