package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseImplBlob;

import java.sql.SQLException;

/**
 * A BLOB locator; reading and writing through it (TTIFUN_OLOBOPS) is not done yet.
 */
public class OracleImplBlob extends BaseImplBlob {
    public byte[] bloblocator;
    private OracleImplStatement statement;

    public OracleImplBlob(byte[] locator, OracleImplStatement statement) {
        bloblocator = locator;
        this.statement = statement;
    }

    private SQLException unsupported(String method) {
        return statement.implConn.exceptions.getException(6003, new String[] {"Blob." + method});
    }

    public long length() throws SQLException {
        throw unsupported("length");
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        throw unsupported("getBytes");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        throw unsupported("setBytes");
    }

    public void truncate(long length) throws SQLException {
        throw unsupported("truncate");
    }
}
