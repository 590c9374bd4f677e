package com.lansadex.util;

/**
 * FIFO byte queue: bytes written at the tail are read or skipped from the head.
 */
public class UtilBufferedDataQueue {
    private byte[] buf;
    private int head, tail;

    public UtilBufferedDataQueue(int initialSize) {
        buf = new byte[Math.max(initialSize, 1024)];
    }

    public void write(byte[] b, int offset, int length) throws UtilException {
        if (tail + length > buf.length) {
            // move the unread bytes to the front, into a larger array when they do not fit
            int n = tail - head;
            // Grows only when the unread bytes plus the new ones exceed the array. For example,
            // 100 unread and 2000 written into 1024 gives max(2048, 2100) = 2100 bytes.
            byte[] nb = n + length > buf.length ? new byte[Math.max(2 * buf.length, n + length)] : buf;
            System.arraycopy(buf, head, nb, 0, n);
            buf = nb;
            head = 0;
            tail = n;
        }
        System.arraycopy(b, offset, buf, tail, length);
        tail += length;
    }

    /** Reads exactly length bytes; fewer queued bytes is an I/O error (1001). */
    public int read(byte[] b, int offset, int length) throws UtilException {
        skip(length);
        // skip runs first, so a short queue throws before anything is copied; the bytes just
        // skipped lie right before the new head.
        System.arraycopy(buf, head - length, b, offset, length);
        return length;
    }

    public void skip(int length) throws UtilException {
        if (length > tail - head)
            throw new UtilException(1001);
        head += length;
    }

    public void empty() throws UtilException {
        head = tail = 0;
    }
}
