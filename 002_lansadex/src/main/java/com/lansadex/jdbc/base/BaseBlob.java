/*
 * Exposes a driver's BaseImplBlob as a java.sql.Blob: reads, writes and truncation go straight to
 * it, pattern search runs in memory over the whole content, and stream writes are buffered until
 * flush or close.
 */
package com.lansadex.jdbc.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * java.sql.Blob over a driver's BaseImplBlob.
 */
public class BaseBlob implements Blob {

    private BaseImplBlob impl;

    public BaseBlob(BaseImplBlob impl) {
        this.impl = impl;
    }

    public BaseImplBlob getNativeImplBlob() {
        return impl;
    }

    public long length() throws SQLException {
        return impl.length();
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        return impl.getBytes(pos, length);
    }

    public InputStream getBinaryStream() throws SQLException {
        return impl.getBinaryStream();
    }

    public long position(byte[] pattern, long start) throws SQLException {
        // The search reads the entire content in one call before scanning.
        byte[] b = impl.getBytes(1, (int) impl.length());
        next:
        for (int i = (int) Math.max(start, 1) - 1; i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (b[i + j] != pattern[j])
                    continue next;
            return i + 1;
        }
        // Also reached when the pattern is longer than the blob.
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return impl.setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return impl.setBytes(pos, bytes, offset, len);
    }

    /** The bytes reach the blob on flush or close. */
    public OutputStream setBinaryStream(final long pos) throws SQLException {
        return new ByteArrayOutputStream() {
            // Next 1-based blob position to write, moved on by the count setBytes returns.
            long at = pos;

            public void flush() throws IOException {
                try {
                    at += impl.setBytes(at, buf, 0, count);
                    // Emptying the buffer keeps the next flush from writing the same bytes again.
                    reset();
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }

            public void close() throws IOException {
                // Bytes written since the last flush reach the blob only here.
                flush();
            }
        };
    }

    public void truncate(long len) throws SQLException {
        impl.truncate(len);
    }

    // JDBC 4.x
    public void free() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getBinaryStream(long pos, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
