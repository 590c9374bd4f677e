package com.lansadex.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Driver side of a BLOB; positions are 1-based as in java.sql.Blob.
 */
public abstract class BaseImplBlob {

    public abstract long length() throws SQLException;

    public abstract byte[] getBytes(long pos, int length) throws SQLException;

    /** Returns the number of bytes written. */
    public abstract int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public InputStream getBinaryStream() throws SQLException {
        // Reads the whole value from position 1 in one getBytes call and holds it in memory.
        return new ByteArrayInputStream(getBytes(1, (int) length()));
    }
}
