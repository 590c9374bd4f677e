package com.lansadex.jdbc.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;

/**
 * Reads the chars stored (two bytes each, high byte first) in length bytes from offset of a
 * file shared with other chunks.
 */
public class BaseCharStreamOnFileChunk extends Reader {

    public RandomAccessFile file;
    public long offset;
    public long length;
    private long pos;

    public BaseCharStreamOnFileChunk(RandomAccessFile file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    public int read(char[] c, int off, int len) throws IOException {
        if (pos >= length)
            return -1;
        // Reads only whole chars left in the chunk, at two bytes each. With 10 bytes left, at most
        // 5 chars are read.
        len = (int) Math.min(len, (length - pos) / 2);
        byte[] b = new byte[len * 2];
        // Seeks on every read because other chunks move the shared file's pointer.
        file.seek(offset + pos);
        file.readFully(b);
        for (int i = 0; i < len; i++)
            c[off + i] = (char) ((b[2 * i] & 0xFF) << 8 | b[2 * i + 1] & 0xFF);
        // pos counts bytes, so it advances by twice the chars returned.
        pos += b.length;
        return len;
    }

    /** The file belongs to the result set. */
    public void close() {
    }
}
