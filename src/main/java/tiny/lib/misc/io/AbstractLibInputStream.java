/*
 * Exposes data stored in numbered fixed-size blocks as a sequential InputStream, and can copy that
 * data to a file, unpacking it first if it starts with a ZIP or GZIP signature. Subclasses set
 * blockLength and supply readBlock. readData turns a byte offset into a block index and an
 * in-block offset. The read and skip methods share one cursor, currentPosition, which
 * extractToFile moves back after peeking at the first two bytes.
 */
package tiny.lib.misc.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

public abstract class AbstractLibInputStream extends InputStream {
    /**
     * Bytes per block. It must be positive, since readData divides by it and extractToFile uses it
     * as a buffer size.
     */
    protected int blockLength;
    protected int dataSize;
    private int currentPosition = 0;

    /**
     * Copies bytes of one data block into the buffer
     * @return count of bytes written, 0 when there is no more data
     */
    protected abstract int readBlock(int blockIndex, byte[] buffer,
                                     int offset, int length,
                                     int bufferOffset);

    public int getDataSize() {
        return dataSize;
    }

    /**
     * Picks a file name in specified directory that does not exist yet
     * @param baseDir directory
     * @return file
     */
    @Nullable
    public static File getTempFile(File baseDir) {
        File res;
        boolean exists;

        // Names the file after the nanosecond clock and retries while that name already exists.
        // This path only picks a name and creates no file.
        do {
            try {
                String filename = Long.toString(System.nanoTime());
                res = new File(baseDir, filename);
                exists = res.exists();

            } catch (Exception e) {
                // If building or checking the name throws, falls back to createTempFile, which
                // does create the file, and then to a fixed name. Either fallback leaves the loop
                // at once.
                try {
                    res = File.createTempFile("lib", ".so", baseDir);
                    break;
                } catch (Exception e1) {
                    try {
                        res = new File(baseDir, "libnative_tmp.so");
                        break;
                    } catch (Exception e2) {
                        L.assertError("Assertion wtf");
                        return null;
                    }
                }
            }
        } while (exists);

        return res;
    }


    /**
     * Extracts data into the given file, unpacking ZIP or GZIP content
     * @param outFile destination file
     * @return {@code true} on success
     */
    public boolean extractToFile(@NotNull File outFile) {
        boolean res = true;

        BufferedInputStream fileInputStream = null;
        InputStream decompressedStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            try {
                byte[] header = new byte[2];
                // Peeks at two bytes, then skips back by the count read so the copy below starts
                // at the beginning.
                int n = read(header);
                skip(-n); // go at stream beginning

                if (n != header.length) {
                    throw new IOException("too small stream: " + n);
                }

                fileInputStream = new BufferedInputStream(this, blockLength);

                // 0x50 0x4b is the ZIP signature. Only the first entry is extracted, because a
                // ZipInputStream reads the current entry only until its end.
                if (header[0] == 0x50 && header[1] == 0x4b) {
                    // ZIP
                    ZipInputStream stream = new ZipInputStream(fileInputStream);

                    ZipEntry entry = stream.getNextEntry();
                    if (entry == null) {
                        throw new Exception("Zip stream error");
                    }
                    decompressedStream = stream;

                } else if (header[0] == 0x1f && header[1] == (byte) 0x8b) {
                    // GZIP
                    decompressedStream = new GZIPInputStream(fileInputStream);
                } else {
                    // Plain data is copied unchanged. Moving the buffered stream here leaves a
                    // single reference to it, so the finally block closes it once.
                    decompressedStream = fileInputStream;
                    fileInputStream = null;
                }

                fileOutputStream = new FileOutputStream(outFile);

                byte[] buf = new byte[blockLength];
                int readed;

                while ((readed = decompressedStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, readed);
                }

                if (outFile == null || !outFile.exists()) {
                    throw new Exception("File not found");
                }

            } catch (Exception e) {
                // Any failure, such as a stream under two bytes or a ZIP with no entries, is
                // logged and reported as false.
                L.e("Error unpacking ib stream", e);
                res = false;
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    L.e("Error unpacking ib stream", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    L.e("Error unpacking ib stream", e);
                }
            }
            if (decompressedStream != null) {
                try {
                    decompressedStream.close();
                } catch (Exception e) {
                    L.e("Error unpacking ib stream", e);
                }
            }
        }

        return res;
    }


    /**
     * Fills buffer from bufferOffset with up to length bytes starting at data offset myOffset,
     * making one readBlock call per block. For blockLength 1024, myOffset 1500 and length 1000:
     * block 1 from in-block offset 476 gives min(548, 1000) = 548 bytes. Block 2 from offset 0
     * then gives 452 bytes at bufferOffset + 548. It returns a short count as soon as readBlock
     * reports 0.
     */
    protected int readData(byte[] buffer, int bufferOffset, int myOffset, int length) {

        int currBlock = myOffset / blockLength;
        int fOffset = myOffset - currBlock*blockLength;
        int totalBytes = 0;

        while(totalBytes<length){
            int bWritten = readBlock(
                    currBlock++, buffer, fOffset,
                    // count of bytes
                    (blockLength-fOffset>length-totalBytes)?(length-totalBytes):(blockLength-fOffset),
                    totalBytes + bufferOffset
            );
            fOffset = 0;

            if(bWritten==0)
                break;

            totalBytes += bWritten;
        }
        return totalBytes;
    }



    @Override
    public int read() throws IOException {

        byte[] b = new byte[1];
        int r = readData(b, 0, currentPosition++, 1);

        // The byte is masked to 0..255 so a data byte can never be mistaken for the -1 end marker.
        return  r==0 ? -1 : (b[0] & 0xFF);
    }

    @Override
    public int available() throws IOException {
        return 0;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public void mark(int readLimit) {
        // do nothing
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        // A request for 0 bytes returns 0. A non-empty request that gets nothing returns -1 as end
        // of stream.
        int ret =readData(b, off, currentPosition, len);
        currentPosition += ret;

        if(len>0 && ret==0){
            ret = -1;
        }
        return ret;
    }

    @Override
    public void reset() throws IOException {
        throw new IOException("Unsupported operation");
    }

    @Override
    public long skip(long n) throws IOException {
        // Adds n without checking bounds, so a negative n moves the cursor back, as extractToFile
        // relies on.
        currentPosition += n;
        return n;
    }

}
