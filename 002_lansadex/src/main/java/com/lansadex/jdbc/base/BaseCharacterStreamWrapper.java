/*
 * Passes reads and close straight to the wrapped Reader and adds length(), which returns the count
 * given at construction; that count is stored as given, not measured.
 */
package com.lansadex.jdbc.base;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader that knows how many chars it delivers.
 */
public class BaseCharacterStreamWrapper extends Reader {

    private Reader reader;
    private long length;

    public BaseCharacterStreamWrapper(Reader reader, long length) {
        this.reader = reader;
        this.length = length;
    }

    public long length() {
        return length;
    }

    public int read(char[] c, int off, int len) throws IOException {
        return reader.read(c, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}
