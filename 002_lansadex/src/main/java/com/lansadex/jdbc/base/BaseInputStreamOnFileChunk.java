/*
 * Presents a window of a RandomAccessFile as an InputStream. Reads start at offset and stop after
 * length bytes, and pos counts the bytes already consumed.
 */
package com.lansadex.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads length bytes from offset of a file shared with other chunks.
 */
public class BaseInputStreamOnFileChunk extends InputStream {

    public RandomAccessFile file;
    public long offset;
    public long length;
    private long pos;

    public BaseInputStreamOnFileChunk(RandomAccessFile file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xFF keeps byte values in 0..255, so a byte of -1 is not taken for end of
        // stream.
        return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= length)
            return -1;
        // The file and its pointer are shared with other chunks, so the position is set again
        // before every read.
        file.seek(offset + pos);
        int n = file.read(b, off, (int) Math.min(len, length - pos));
        if (n > 0)
            pos += n;
        return n;
    }
}
