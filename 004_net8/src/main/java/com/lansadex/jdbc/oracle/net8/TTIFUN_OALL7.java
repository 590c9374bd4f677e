package com.lansadex.jdbc.oracle.net8;

import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseParameter;
import com.lansadex.jdbc.base.BaseParameterInfo;
import com.lansadex.jdbc.base.BaseParameters;
import com.lansadex.jdbc.oracle.OracleColumn;
import com.lansadex.jdbc.oracle.OracleImplConnection;
import com.lansadex.jdbc.oracle.OracleImplStatement;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilVectorUnsynced;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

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
 *   per bind (one per marker, in marker order): the define layout below, the flags byte being
 *     0x01 IN | 0x02 OUT, the length 32767 marking a long value (LONG, LONG RAW) that TTIRXD sends
 *     after all other values of its row; type 102 is a REF CURSOR;
 *   per define (a query's columns as TTIFUN_ODNY described them): type (OCINativeType, 1 byte),
 *     flags 00, precision 00, scale 0 (B2 for types 2, 180, 181, 231, else 1 byte), B4 define length
 *     (m_defineMaxLength), B4 0, B4 0, B4 0, B2 0, B2 charset id, charset form (1 byte),
 *     and B4 0 when the server version is 9.0 or later.
 * A query is sent with options 0x71 and its defines; the following fetches on the same cursor with
 * options 0x40, no SQL and no defines; an open cursor from a REF CURSOR is defined and fetched
 * with options 0x50. With binds (option 0x08) one row of values follows per parameter set: 07 and
 * the TTIRXDDataPacket values; [1] is then the number of sets (a batch). Reply of a PL/SQL block
 * with OUT binds: 0B IOV, 07 with the OUT values (TTIRXDDataPacket.streamIn), 04.
 * Reply of a query or fetch: 06 RXH (TTIRXHDataPacket), one 07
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
    private UtilVectorUnsynced sets;
    private OracleImplStatement stmt;
    private boolean proc;
    private int[] binds; // per marker: type | flags << 8 | length << 16
    private TTIRXDDataPacket out;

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
            // 0x71 parses, defines, executes and fetches; 0x50, with no SQL, defines and fetches
            // an already open cursor.
            options = sql == null ? 0x50 : 0x71;
            rxd = new TTIRXDDataPacket(cols);
            // One slot per value, row r starting at slot r * columns: prefetch 10 with 3 columns
            // gives 30 slots.
            rows = new byte[prefetch * cols.count(0)][];
            lens = new int[rows.length];
        }
    }

    /** Turns this call into the fetch of the next rows. */
    public void setFetch() {
        // No SQL and no defines, and clearing sets drops the binds; cols stays, so the fetch still
        // asks for prefetch rows.
        options = 0x40;
        sql = null;
        sets = null;
    }

    /**
     * Binds the parameter sets of stmt (PL/SQL when proc); the types follow what TTIRXDDataPacket
     * writes and reads for each sqlType. Each bind also becomes the parameter's metadata.
     */
    public void setBinds(UtilVectorUnsynced sets, OracleImplStatement stmt, boolean proc) throws SQLException {
        // Bind types come from the first set only; every set is sent with this layout.
        BaseParameters set = (BaseParameters) sets.get(0);
        this.sets = sets;
        this.stmt = stmt;
        this.proc = proc;
        options |= 8;
        binds = new int[set.count()];
        for (int i = 0; i < binds.length; i++) {
            BaseParameter in = set.getInput(i + 1), o = set.getOutput(i + 1), p = in != null ? in : o;
            // Marks a REF CURSOR OUT parameter in place so the switch maps it to type 102.
            if (o != null && o.sqlType == Types.REF_CURSOR)
                o.sqlType = -999;
            int t;
            switch (p.sqlType) {
                case -999: t = 102; break;
                // LONG RAW (24) only outside PL/SQL, RAW (23) inside; LONGVARCHAR below likewise
                // picks LONG (8) or 1.
                case Types.LONGVARBINARY: t = proc ? 23 : 24; break;
                case Types.VARBINARY: case Types.BINARY: t = 23; break;
                case Types.LONGVARCHAR: t = proc ? 1 : 8; break;
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: t = 2; break;
                // A float goes as text (1) when it is OUT or the connection asks for it, else as
                // NUMBER (2).
                case Types.FLOAT: case Types.REAL: case Types.DOUBLE: t = o != null || conn.sendFloatParametersAsString ? 1 : 2; break;
                // An IN OUT NUMERIC goes as text.
                case Types.NUMERIC: case Types.DECIMAL: t = in != null && o != null ? 1 : 2; break;
                case Types.DATE: case Types.TIME: t = 12; break;
                case Types.TIMESTAMP: t = 180; break;
                case Types.BLOB: t = 113; break;
                case Types.CLOB: t = 112; break;
                default: t = 1;
            }
            // Example: a VARCHAR both IN and OUT packs to 1 | 3 << 8 | 4000 << 16 = 0x0FA00301;
            // only LONG and LONG RAW get 32767.
            binds[i] = t | (in != null ? 1 : 0) << 8 | (o != null ? 2 : 0) << 8 | (t == 8 || t == 24 ? 32767 : 4000) << 16;
            BaseParameterInfo info = new BaseParameterInfo();
            info.setType(t == 102 ? Types.REF_CURSOR : p.sqlType);
            info.mode = o == null ? ParameterMetaData.parameterModeIn : in == null ? ParameterMetaData.parameterModeOut
                : ParameterMetaData.parameterModeInOut;
            info.nullable = ParameterMetaData.parameterNullableUnknown;
            // The type name comes from an OracleColumn built for type t, except for the REF
            // CURSOR.
            info.nativeTypeName = t == 102 ? "REF CURSOR" : new OracleColumn(t, null, 1, 0, 0, 0, 1, 0, 1, conn, null).typeName.toUpperCase();
            set.setParameterInfo(i, info);
        }
    }

    public int getParamMaxLength(int index) {
        // 4000 or 32767 once bound; 0 before setBinds.
        return binds == null ? 0 : binds[index] >>> 16;
    }

    @Override
    public void streamOut(final OracleDataConsumer writer) throws UtilException, SQLException {
        byte[] text = sql == null ? new byte[0] : writer.getTransliterator().encode(sql);
        // After setFetch both counts are 0: option 0x10 is gone and sets is null.
        int defines = (options & 0x10) != 0 ? cols.count(0) : 0, nBinds = sets == null ? 0 : binds.length;
        nRows = 0;
        writer.writeB4(options);
        writer.writeB2(cid);
        writer.writeBoolean(text.length > 0);
        // Characters, not bytes, only when the text goes as CLR below.
        writer.writeB4(conn.wireCSmatchesOracleCS || sql == null ? text.length : sql.length());
        writer.writeBoolean(true);
        writer.writeB4(13);
        writer.writeBoolean(nBinds > 0);
        writer.writeB4(nBinds);
        writer.writeBoolean(defines > 0);
        writer.writeB4(defines);
        // Raw bytes carry no length prefix; with CLR an empty text, as in a fetch, writes nothing.
        if (conn.wireCSmatchesOracleCS)
            writer.writeBytes(text, 0, text.length);
        else if (text.length > 0)
            writer.writeCLR(text, 0, text.length);
        int[] al8i4 = new int[13];
        al8i4[0] = options & 1;
        // A query sends 0, a statement without binds 1, a batch of 5 sets 5.
        al8i4[1] = cols != null ? 0 : sets == null ? 1 : sets.size();
        al8i4[7] = cols == null ? 0 : 1;
        al8i4[8] = cols == null ? 0 : prefetch;
        for (int v : al8i4)
            writer.writeB4(v);
        for (int i = 0; i < nBinds; i++)
            descriptor(writer, binds[i] & 0xFF, binds[i] >> 8 & 3, binds[i] >>> 16, conn.currentOraCharset, 1);
        for (int i = 1; i <= defines; i++) {
            OracleColumn c = (OracleColumn) cols.get(i);
            descriptor(writer, c.OCINativeType, 0, c.m_defineMaxLength, c.charSetId, c.charSetForm);
        }
        // One 07 row per parameter set; the first set's packet is kept in out to read the OUT
        // values of the reply.
        for (int k = 0; nBinds > 0 && k < sets.size(); k++) {
            TTIRXDDataPacket r = new TTIRXDDataPacket((BaseParameters) sets.get(k), stmt, proc, this);
            r.setBaseExceptions(conn.exceptions);
            writer.writeByte((byte) 7);
            r.streamOut(writer);
            if (k == 0)
                out = r;
        }
    }

    private void descriptor(OracleDataConsumer writer, int t, int flags, int length, int charset, int form) throws UtilException {
        writer.writeByte((byte) t);
        writer.writeByte((byte) flags);
        writer.writeByte((byte) 0);
        // Scale is a B2 for these types, one byte otherwise.
        if (t == 2 || t == 180 || t == 181 || t == 231)
            writer.writeB2((short) 0);
        else
            writer.writeByte((byte) 0);
        writer.writeB4(length);
        writer.writeB4(0);
        writer.writeB4(0);
        writer.writeB4(0);
        writer.writeB2((short) 0);
        writer.writeB2((short) charset);
        writer.writeByte((byte) form);
        // One more B4 per descriptor from server version 900000000 on.
        if (conn.oracleServerVersion >= 900000000L)
            writer.writeB4(0);
    }

    @Override
    public void streamIn(final OracleDataProvider reader) throws UtilException {
    }

    @Override
    protected void reply(int code, OracleDataProvider reader) throws UtilException, SQLException {
        if (code == 6)
            rxh.streamIn(reader);
        else if (code == 11)
            new TTIIOVDataPacket().streamIn(reader);
        else if (code == 7 && rxd == null && out != null)
            out.streamIn(reader);
        else if (code == 7 && rxd != null) {
            int n = cols.count(0);
            // Grows when the next row does not fit: with 30 slots and 3 columns the 11th row needs
            // 33, giving 63.
            if ((nRows + 1) * n > rows.length) {
                rows = java.util.Arrays.copyOf(rows, 2 * rows.length + n);
                lens = java.util.Arrays.copyOf(lens, rows.length);
            }
            // nRows restarts at 0 in each streamOut, so each fetch fills rows from slot 0.
            rxd.setCurrentRow(rows, lens, nRows++ * n);
            rxd.streamIn(reader);
        } else
            super.reply(code, reader);
    }
}
