/*
 * Implements java.sql.Clob by forwarding length, substring, reader, setString and truncate to the
 * wrapped BaseImplClob. The ASCII stream, search and writer views are built on top of those calls.
 * Writers collect chars in memory and write them with setString only when flushed or closed.
 */
package com.lansadex.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * java.sql.Clob over a driver's BaseImplClob.
 */
public class BaseClob implements Clob {

    private BaseImplClob impl;

    public BaseClob(BaseImplClob impl) {
        this.impl = impl;
    }

    public BaseImplClob getNativeImplClob() {
        return impl;
    }

    public long length() throws SQLException {
        return impl.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        return impl.getSubString(pos, length);
    }

    public Reader getCharacterStream() throws SQLException {
        return impl.getCharacterStream();
    }

    public InputStream getAsciiStream() throws SQLException {
        // Reads the whole clob as one string and encodes it as ISO-8859-1, one byte per char. The
        // long length is cast to int first.
        return new ByteArrayInputStream(impl.getSubString(1, (int) impl.length()).getBytes(StandardCharsets.ISO_8859_1));
    }

    public long position(String searchstr, long start) throws SQLException {
        // A start below 1 is treated as 1. Example: "abcabc", search "c", start 4 gives index 3;
        // the match at index 5 returns position 6. No match returns -1.
        int i = impl.getSubString(1, (int) impl.length()).indexOf(searchstr, (int) Math.max(start, 1) - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        // Reads the entire search clob into a string and reuses the string search.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        return impl.setString(pos, str, 0, str.length());
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return impl.setString(pos, str, offset, len);
    }

    /** The chars reach the clob on flush or close. */
    public Writer setCharacterStream(final long pos) throws SQLException {
        return new Writer() {
            StringBuilder sb = new StringBuilder();
            long at = pos;

            public void write(char[] c, int off, int len) {
                sb.append(c, off, len);
            }

            public void flush() throws IOException {
                try {
                    // Advances at by the count setString reports, so the next flush writes after
                    // the previous chars. The buffer is cleared only after a successful write, so
                    // on failure the chars remain for a later flush.
                    at += impl.setString(at, sb.toString(), 0, sb.length());
                    sb.setLength(0);
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }

            public void close() throws IOException {
                flush();
            }
        };
    }

    /** One char per byte (ISO-8859-1). */
    public OutputStream setAsciiStream(long pos) throws SQLException {
        final Writer w = setCharacterStream(pos);
        return new OutputStream() {
            public void write(int b) throws IOException {
                // Keeps the low 8 bits of b and writes them as one char.
                w.write(b & 0xFF);
            }

            public void flush() throws IOException {
                w.flush();
            }

            public void close() throws IOException {
                w.close();
            }
        };
    }

    public void truncate(long len) throws SQLException {
        impl.truncate(len);
    }

    // JDBC 4.x
    public void free() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The reader over a position and length is not offered and throws.
     */
    public Reader getCharacterStream(long pos, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
