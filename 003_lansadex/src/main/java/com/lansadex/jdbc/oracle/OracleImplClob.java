package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseImplClob;

import java.sql.SQLException;

/**
 * A CLOB locator; reading and writing through it (TTIFUN_OLOBOPS) is not done yet.
 */
public class OracleImplClob extends BaseImplClob {
    public byte[] cloblocator;
    private OracleImplStatement statement;

    public OracleImplClob(byte[] locator, OracleImplStatement statement, int charSet) {
        cloblocator = locator;
        this.statement = statement;
    }

    private SQLException unsupported(String method) {
        return statement.implConn.exceptions.getException(6003, new String[] {"Clob." + method});
    }

    public long length() throws SQLException {
        throw unsupported("length");
    }

    public String getSubString(long pos, int length) throws SQLException {
        throw unsupported("getSubString");
    }

    public int setString(long pos, String str, int offset, int length) throws SQLException {
        throw unsupported("setString");
    }

    public void truncate(long length) throws SQLException {
        throw unsupported("truncate");
    }
}
