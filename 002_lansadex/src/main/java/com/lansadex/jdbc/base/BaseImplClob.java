package com.lansadex.jdbc.base;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * Driver side of a CLOB; positions are 1-based as in java.sql.Clob.
 */
public abstract class BaseImplClob {

    public abstract long length() throws SQLException;

    public abstract String getSubString(long pos, int length) throws SQLException;

    /** Returns the number of chars written. */
    public abstract int setString(long pos, String str, int offset, int length) throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public Reader getCharacterStream() throws SQLException {
        // Reads the whole value from position 1 in one getSubString call and holds it in memory.
        return new StringReader(getSubString(1, (int) length()));
    }
}
