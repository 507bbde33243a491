/*
 * Presents the strings from an Iterator as one character stream, joining the items directly with
 * no separator. The current item, its length and the read index are kept in fields. When the index
 * reaches the end of an item, readNextItem pulls the next one. Closing drops the iterator, and a
 * null iterator is what marks the reader as closed.
 */
package tiny.lib.misc.io;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * usage:
 * <pre>
 * List<String> list = new ArrayList<String>()...;
 * Reader reader = new IteratorReader(list.iterator());
 * </pre>
 *
 */
public class IteratorReader extends Reader {
    @Nullable
    private String line;
    private int lineLen;
    private int pos;

    @Nullable
    private Iterator<String> iterator;

    public IteratorReader(Iterator<String> iterator) {
        this.iterator = iterator;
    }

    @Override
    public void close() {
        iterator = null;
    }

    private boolean isClosed() {
        return iterator == null;
    }

    private void checkNotClosed() throws IOException {
        if (isClosed()) {
            throw new IOException("IteratorReader is closed");
        }
    }

    /**
     * get next item from iterator
     * @return true if exists. false - end of iterator
     */
    private boolean readNextItem() {
        if (iterator == null) {
            return false;
        }

        pos = 0;

        if (iterator.hasNext()) {
            line = iterator.next();
            // A null item counts as empty, so the read loops skip past it.
            lineLen = line != null ? line.length() : 0;
            return true;
        } else {
            line = null;
            lineLen = 0;
            return false;
        }
    }


    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        synchronized (lock) {
            checkNotClosed();
            // Loops because an empty or null item yields nothing. It returns -1 only once the
            // iterator is exhausted.
            while (pos >= lineLen) {
                if (!readNextItem()) {
                    return -1;
                }
            }

            return line.charAt(pos++);
        }
    }

    private static void checkOffsetAndCount(int arrayLength, int offset, int count) {
        // OR-ing offset and count gives a negative value if either is negative. Comparing
        // arrayLength - offset with count avoids the overflow that offset + count could cause.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new IndexOutOfBoundsException(
                    String.format("Array out of bound: %d, %d, %d",
                            arrayLength, offset, count));
        }
    }

    @Override public int read(@NotNull char[] buf, int offset, int len) throws IOException {
        synchronized (lock) {
            checkNotClosed();
            checkOffsetAndCount(buf.length, offset, len);
            if (len == 0) {
                return 0;
            }
            int lineLen;
            while (true) {
                // Copies from the current item only, so one call never spans two items, and the
                // local lineLen is the end index of the copy. With item "hello", pos 3 and len 10,
                // it copies "lo" and returns 2.
                if (pos < this.lineLen) {
                    if (pos + len > this.lineLen) {
                        lineLen = this.lineLen;
                    } else {
                        lineLen = pos + len;
                    }

                    line.getChars(pos, lineLen, buf, offset);
                    int i = lineLen - pos;
                    pos = lineLen;
                    return i;
                }

                if (!readNextItem()) {
                    return -1;
                }
            }
        }
    }

    @Override
    public boolean ready() throws IOException {
        synchronized (lock) {
            checkNotClosed();
            return true;
        }
    }
}
