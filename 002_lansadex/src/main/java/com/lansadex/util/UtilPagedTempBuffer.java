/*
 * Stores bytes at any position, first in a growing array and, once a write would end past the
 * limit, in a temp file that then takes every later write and read. Callers either place bytes at
 * a position or append big-endian ints and longs at the current size, and read bytes or decode
 * numbers at a position. size is the highest end ever written, so gaps left by writing beyond it
 * read as zeros while the data is in memory. truncate returns to an empty in-memory state and
 * deletes the file.
 */
package com.lansadex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Growable byte store addressed by position. It stays in memory up to maxMemory KB (the unit
 * of insensitiveResultSetBufferSize and longDataCacheSize; negative = no limit), then moves to
 * a temp file. Numbers are big-endian.
 */
public class UtilPagedTempBuffer {
    private long limit;
    private long size;
    private byte[] mem = new byte[256];
    private byte[] scratch = new byte[8];
    private File tempFile;
    private RandomAccessFile file;

    public UtilPagedTempBuffer(int maxMemory) {
        // The cap is clamped below Integer.MAX_VALUE - 8 so the in-memory array length always fits
        // an int; maxMemory 64 gives 65536 bytes and any negative value gives Integer.MAX_VALUE -
        // 8.
        limit = Math.min(maxMemory < 0 ? Long.MAX_VALUE : maxMemory * 1024L, Integer.MAX_VALUE - 8);
    }

    public long getSize() {
        return size;
    }

    public int write(long position, byte[] b, int offset, int length) throws UtilException {
        long end = position + length;
        try {
            // The switch happens only once: the size bytes written so far are copied into the file
            // at offset 0 and the array is dropped, so from then on file != null selects the file
            // path.
            if (file == null && end > limit) {
                tempFile = UtilTempFile.createTempFile("ptb_");
                file = new RandomAccessFile(tempFile, "rw");
                file.write(mem, 0, (int) size);
                mem = null;
            }
            if (file != null) {
                file.seek(position);
                file.write(b, offset, length);
            } else {
                if (end > mem.length)
                    mem = Arrays.copyOf(mem, (int) Math.min(limit, Math.max(end, 2L * mem.length)));
                System.arraycopy(b, offset, mem, (int) position, length);
            }
        } catch (IOException e) {
            throw new UtilException(1001, e.getMessage());
        }
        // size only grows, so overwriting earlier bytes keeps the length.
        size = Math.max(size, end);
        return length;
    }

    public void write(long position, byte b) throws UtilException {
        // scratch is shared by single-byte writes, append and number, so these calls must not run
        // concurrently.
        scratch[0] = b;
        write(position, scratch, 0, 1);
    }

    public void writeInt(int v) throws UtilException {
        append(v, 4);
    }

    public void writeLong(long v) throws UtilException {
        append(v, 8);
    }

    private void append(long v, int n) throws UtilException {
        for (int i = 0; i < n; i++)
            scratch[i] = (byte) (v >>> (8 * (n - 1 - i)));
        write(size, scratch, 0, n);
    }

    /** Copies up to length bytes from position; -1 at or past the end. */
    public int read(long position, byte[] b, int offset, int length) throws UtilException {
        if (position < 0 || position >= size)
            return -1;
        // Clips to the bytes left, so a read near the end returns fewer than length.
        length = (int) Math.min(length, size - position);
        try {
            if (file == null)
                System.arraycopy(mem, (int) position, b, offset, length);
            else {
                file.seek(position);
                file.readFully(b, offset, length);
            }
        } catch (IOException e) {
            throw new UtilException(1001, e.getMessage());
        }
        return length;
    }

    public int read(long position) throws UtilException {
        return (int) number(position, 1);
    }

    public int readInt(long position) throws UtilException {
        return (int) number(position, 4);
    }

    public long readLong(long position) throws UtilException {
        return number(position, 8);
    }

    private long number(long position, int n) throws UtilException {
        // A short read means the number runs past the end, which is reported as 1001.
        if (read(position, scratch, 0, n) != n)
            throw new UtilException(1001);
        long v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | (scratch[i] & 0xFF);
        return v;
    }

    /** Empties the buffer and drops its temp file. */
    public void truncate() throws UtilException {
        size = 0;
        // A new array is needed because mem was set to null when the file took over.
        mem = new byte[256];
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // ignored; the file is deleted anyway
            }
            tempFile.delete();
            file = null;
        }
    }
}
