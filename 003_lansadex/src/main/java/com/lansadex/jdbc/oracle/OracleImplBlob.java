package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseImplBlob;
import com.lansadex.jdbc.oracle.net8.OracleDataConsumer;
import com.lansadex.jdbc.oracle.net8.OracleDataProvider;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.lansadex.util.UtilException;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A BLOB through its locator, each operation one TTIFUN_OLOBOPS. LOB data (proposed layout; the
 * stand-in server answers the same): the bytes of a WRITE follow the OLOBOPS body as a message
 * 0E + CLR; a READ is answered with 0E + CLR before its 08 message. Offsets are 1-based
 * (SourceOffset), amounts in LobAmt (bytes; characters for a CLOB, whose data travels in the
 * charset given as CharSet); TRIM takes the new length as amount. A temporary LOB (TMPCREATE)
 * sends a locator of 86 zero bytes that the server returns filled in; a CharSet makes it a CLOB.
 */
public class OracleImplBlob extends BaseImplBlob {
    public byte[] bloblocator;
    private OracleImplStatement statement;

    public OracleImplBlob(byte[] locator, OracleImplStatement statement) {
        bloblocator = locator;
        this.statement = statement;
    }

    static final class Op extends TTIFUN_OLOBOPS {
        byte[] data;

        Op(int op, byte[] locator, OracleImplConnection conn, long offset, long amount, int charSet, byte[] data) throws SQLException {
            super(op, locator, conn);
            // The constructor sends the call itself; once it returns, LobAmt, data and
            // SourceLobLocator hold the server's reply.
            SourceOffset = (int) offset;
            LobAmt = (int) amount;
            CharSet = (short) charSet;
            this.data = data;
            conn.call(this);
        }

        public void streamOut(OracleDataConsumer writer) throws UtilException {
            super.streamOut(writer);
            // Only a WRITE carries data, sent as one 0E message after the body; every other
            // operation sends the body alone.
            if (data != null) {
                writer.writeByte((byte) 14);
                writer.writeCLR(data, 0, data.length);
            }
        }

        protected void reply(int code, OracleDataProvider reader) throws UtilException, SQLException {
            // Messages other than 0E go to the base handling, which includes the closing 08
            // message.
            if (code != 14)
                super.reply(code, reader);
            else
                data = reader.readCLR(Math.max(LobAmt, 256));
        }
    }

    /** The locator of a new temporary LOB: a CLOB when charSet is not 0. */
    static byte[] temporary(OracleImplConnection conn, int charSet) throws SQLException {
        // The 86 zero bytes have the length of maxLocatorLength; the server's filled-in locator
        // replaces them in SourceLobLocator.
        return new Op(TTIFUN_OLOBOPS.LOB_TMPCREATE, new byte[86], conn, 0, 0, charSet, null).SourceLobLocator;
    }

    private Op op(int op, long offset, long amount, byte[] data) throws SQLException {
        return new Op(op, bloblocator, statement.implConn, offset, amount, 0, data);
    }

    public long length() throws SQLException {
        return op(TTIFUN_OLOBOPS.LOB_GETLEN, 0, 0, null).LobAmt;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] b = op(TTIFUN_OLOBOPS.LOB_READ, pos, length, null).data;
        // If the reply had no 0E message, the result is an empty array, never null.
        return b == null ? new byte[0] : b;
    }

    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        // Only the requested slice is copied, because streamOut sends data whole; the result is
        // the amount the server reports as written.
        return op(TTIFUN_OLOBOPS.LOB_WRITE, pos, length, Arrays.copyOfRange(bytes, offset, offset + length)).LobAmt;
    }

    public void truncate(long length) throws SQLException {
        // The new length travels as the amount; the offset stays 0.
        op(TTIFUN_OLOBOPS.LOB_TRIM, 0, length, null);
    }
}
