package com.lansadex.jdbc.oracle.net8;

import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.oracle.OracleColumn;
import com.lansadex.jdbc.oracle.OracleImplConnection;
import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * OALL7 (function 71): parse, execute and fetch on a cursor from OOPEN (proposed layout; the
 * stand-in server reads and answers the same). Body:
 *   B4 options: 0x01 parse, 0x08 bind, 0x10 define, 0x20 execute, 0x40 fetch, 0x100 commit on success;
 *   B2 cursor id;
 *   01|00 B4 SQL length, 01 B4 13, 01|00 B4 number of binds, 01|00 B4 number of defines
 *     (the byte before each count is 01 when the count is not 0);
 *   the SQL text when parsing: raw bytes with the length in bytes when wireCSmatchesOracleCS, else
 *     CLR with the length in characters (the TTIFUN_ODNY rule);
 *   13 x B4: [0] 1 when parsing, [1] number of executions (1) for a statement that is not a query,
 *     0 for a query, [7] 1 for a query, [8] rows to fetch, the others 0;
 *   the bind descriptors (none are sent yet);
 *   per define (a query's columns as TTIFUN_ODNY described them): type (OCINativeType, 1 byte),
 *     flags 00, precision 00, scale 0 (B2 for types 2, 180, 181, 231, else 1 byte), B4 define length
 *     (m_defineMaxLength), B4 0, B4 0, B4 0, B2 0, B2 charset id, charset form (1 byte),
 *     and B4 0 when the server version is 9.0 or later.
 * A query is sent with options 0x71 and its defines; the following fetches on the same cursor with
 * options 0x40, no SQL and no defines. Reply of a query or fetch: 06 RXH (TTIRXHDataPacket), one 07
 * row per fetched row (TTIRXDDataPacket over the defines, values encoded by the define type), then
 * 04 status with the number of rows fetched so far and 1403 when no row is left. Other statements
 * are sent with options 0x21 (| 0x100 in auto-commit mode) and answered with 04, rowsProcessed =
 * the update count.
 */
public class TTIFUN_OALL7 extends TTIFUNDataPacket {
    private OracleImplConnection conn;
    private short cid;
    private int options;
    private String sql;
    private BaseColumns cols;
    private int prefetch;
    private TTIRXHDataPacket rxh = new TTIRXHDataPacket();
    private TTIRXDDataPacket rxd;
    public byte[][] rows;
    public int[] lens;
    public int nRows;

    /** Parses and executes sql; cols are the defines of a query, null for other statements. */
    public TTIFUN_OALL7(OracleImplConnection conn, short cid, String sql, BaseColumns cols, int prefetch, boolean commit) {
        this.TTCCode = 3;
        this.FUNCode = 71;
        this.conn = conn;
        this.cid = cid;
        this.sql = sql;
        this.cols = cols;
        this.prefetch = prefetch;
        if (cols == null)
            options = commit ? 0x121 : 0x21;
        else {
            options = 0x71;
            rxd = new TTIRXDDataPacket(cols);
            rows = new byte[prefetch * cols.count(0)][];
            lens = new int[rows.length];
        }
    }

    /** Turns this call into the fetch of the next rows. */
    public void setFetch() {
        options = 0x40;
        sql = null;
    }

    public int getParamMaxLength(int index) {
        return 0;
    }

    @Override
    public void streamOut(final OracleDataConsumer writer) throws UtilException {
        byte[] text = sql == null ? new byte[0] : writer.getTransliterator().encode(sql);
        int defines = (options & 0x10) != 0 ? cols.count(0) : 0;
        nRows = 0;
        writer.writeB4(options);
        writer.writeB2(cid);
        writer.writeBoolean(text.length > 0);
        writer.writeB4(conn.wireCSmatchesOracleCS || sql == null ? text.length : sql.length());
        writer.writeBoolean(true);
        writer.writeB4(13);
        writer.writeBoolean(false);
        writer.writeB4(0);
        writer.writeBoolean(defines > 0);
        writer.writeB4(defines);
        if (conn.wireCSmatchesOracleCS)
            writer.writeBytes(text, 0, text.length);
        else if (text.length > 0)
            writer.writeCLR(text, 0, text.length);
        int[] al8i4 = new int[13];
        al8i4[0] = options & 1;
        al8i4[1] = cols == null ? 1 : 0;
        al8i4[7] = cols == null ? 0 : 1;
        al8i4[8] = cols == null ? 0 : prefetch;
        for (int v : al8i4)
            writer.writeB4(v);
        for (int i = 1; i <= defines; i++) {
            OracleColumn c = (OracleColumn) cols.get(i);
            int t = c.OCINativeType;
            writer.writeByte((byte) t);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 0);
            if (t == 2 || t == 180 || t == 181 || t == 231)
                writer.writeB2((short) 0);
            else
                writer.writeByte((byte) 0);
            writer.writeB4(c.m_defineMaxLength);
            writer.writeB4(0);
            writer.writeB4(0);
            writer.writeB4(0);
            writer.writeB2((short) 0);
            writer.writeB2((short) c.charSetId);
            writer.writeByte((byte) c.charSetForm);
            if (conn.oracleServerVersion >= 900000000L)
                writer.writeB4(0);
        }
    }

    @Override
    public void streamIn(final OracleDataProvider reader) throws UtilException {
    }

    @Override
    protected void reply(int code, OracleDataProvider reader) throws UtilException, SQLException {
        if (code == 6)
            rxh.streamIn(reader);
        else if (code == 7 && rxd != null) {
            int n = cols.count(0);
            if ((nRows + 1) * n > rows.length) {
                rows = java.util.Arrays.copyOf(rows, 2 * rows.length + n);
                lens = java.util.Arrays.copyOf(lens, rows.length);
            }
            rxd.setCurrentRow(rows, lens, nRows++ * n);
            rxd.streamIn(reader);
        } else
            super.reply(code, reader);
    }
}
