/*
 * Wraps a CLOB locator so that each length, read, write and trim is one OracleImplBlob.Op on the
 * statement's connection. Every Op carries the charSet given at construction. Text is encoded and
 * decoded with the connection's transliterator.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseImplClob;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * A CLOB through its locator, as OracleImplBlob does it; positions and amounts count characters,
 * the data travels in the character set given at construction and the connection's encoding.
 */
public class OracleImplClob extends BaseImplClob {
    public byte[] cloblocator;
    private OracleImplStatement statement;
    /**
     * Sent as CharSet with every Op. Result sets pass the server's originally reported charset;
     * temporary CLOBs pass the connection's current one.
     */
    private int charSet;

    public OracleImplClob(byte[] locator, OracleImplStatement statement, int charSet) {
        cloblocator = locator;
        this.statement = statement;
        this.charSet = charSet;
    }

    private OracleImplBlob.Op op(int op, long offset, long amount, byte[] data) throws SQLException {
        return new OracleImplBlob.Op(op, cloblocator, statement.implConn, offset, amount, charSet, data);
    }

    public long length() throws SQLException {
        return op(TTIFUN_OLOBOPS.LOB_GETLEN, 0, 0, null).LobAmt;
    }

    /**
     * data is only filled by a data reply, so a read that brings none leaves it null, and that
     * yields an empty string.
     */
    public String getSubString(long pos, int length) throws SQLException {
        byte[] b = op(TTIFUN_OLOBOPS.LOB_READ, pos, length, null).data;
        try {
            return b == null ? "" : statement.implConn.comm.transliterator.decode(b, 0, b.length);
        } catch (UtilException e) {
            throw statement.implConn.exceptions.getException(e);
        }
    }

    /**
     * length counts characters and goes to the server as the amount, while b holds the encoded
     * bytes, which may be more. For example, offset 2 and length 3 on "abcdefg" send "cde" with
     * amount 3.
     */
    public int setString(long pos, String str, int offset, int length) throws SQLException {
        try {
            byte[] b = statement.implConn.comm.transliterator.encode(str.substring(offset, offset + length));
            return op(TTIFUN_OLOBOPS.LOB_WRITE, pos, length, b).LobAmt;
        } catch (UtilException e) {
            throw statement.implConn.exceptions.getException(e);
        }
    }

    public void truncate(long length) throws SQLException {
        op(TTIFUN_OLOBOPS.LOB_TRIM, 0, length, null);
    }
}
