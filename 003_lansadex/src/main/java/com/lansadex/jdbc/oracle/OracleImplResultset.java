/*
 * Serves the rows of one cursor, forward only. It starts with the rows the execute's OALL7
 * carried, and for positions past them it reuses that same call object as a fetch until the server
 * ends the data. Values of a batch sit row after row in fetch.rows and fetch.lens, so a position
 * becomes a flat index. getData converts one value by the column's native type into a number,
 * timestamp, bytes, LOB wrapper or decoded text.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseImplResultSet;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OALL7;
import com.lansadex.util.UtilException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Forward-only rows of a query: the rows the OALL7 of the execute brought, then further fetches on
 * the same cursor until the server answers 1403. LOB columns come as locators.
 */
public class OracleImplResultset extends BaseImplResultSet {
    private OracleImplConnection conn;
    private BaseColumns cols;
    private TTIFUN_OALL7 fetch;
    private int first = 1;  // row number of the first row in fetch
    private int row;        // index of the current row's first value in fetch.rows
    /**
     * Set once the server answered 1403 or a fetch brought no rows; after that no further fetch is
     * sent.
     */
    private boolean done;
    private int maxRows;

    public OracleImplResultset(OracleImplStatement statement, BaseColumns cols, TTIFUN_OALL7 fetch, int maxRows) {
        setImplStatement(statement);
        conn = statement.implConn;
        this.cols = cols;
        this.fetch = fetch;
        this.maxRows = maxRows;
        // An execute whose reply already carried 1403 has no more rows to fetch.
        done = fetch.returnCode == 1403;
    }

    public boolean fetchAtPosition(int pos) throws SQLException {
        // maxRows 0 means no limit; past the limit no fetch is made.
        if (maxRows > 0 && pos > maxRows)
            return false;
        // With 10 rows per batch, position 23 takes two fetches: first goes 1, 11, 21, and row
        // becomes 2 * column count.
        while (pos >= first + fetch.nRows) {
            if (done)
                return false;
            first += fetch.nRows;
            fetch.setFetch();
            conn.call(fetch);
            done = fetch.returnCode == 1403 || fetch.nRows == 0;
        }
        row = (pos - first) * cols.count(0);
        // A position before first returns false, because earlier batches are no longer held.
        return pos >= first;
    }

    public BaseData getData(int column, int type) throws SQLException {
        OracleColumn c = (OracleColumn) cols.get(column);
        // The slot of a column in the current row is row + column - 1.
        byte[] b = fetch.rows[row + column - 1];
        int len = fetch.lens[row + column - 1];
        // A negative length marks SQL NULL.
        if (len < 0)
            return new BaseData(c.baseDataType, null);
        try {
            switch (c.OCINativeType) {
                case 2:
                    return new BaseData(8, OracleVNU.convertVNUToBigDecimal(b, 0, len));
                case 12:
                case 180:
                case 231:
                    return new BaseData(13, ORADate2JDBCDate(Arrays.copyOf(b, len)));
                case 181: // FetchTSWTZasTimestamp: the date fields are UTC, the zone follows
                    // Only the first 11 bytes are read. The fields are taken as UTC and turned
                    // into an instant, so any zone bytes after them are not used.
                    return new BaseData(13, Timestamp.from(ORADate2JDBCDate(Arrays.copyOf(b, 11)).toLocalDateTime().toInstant(ZoneOffset.UTC)));
                case 23:
                case 24:
                    return new BaseData(2, Arrays.copyOf(b, len));
                case 112:
                    // CLOBs get the server's originally reported charset, even when the session
                    // fell back to 873.
                    return new BaseData(20, new OracleImplClob(Arrays.copyOf(b, len), (OracleImplStatement) implStatement, conn.originalReportedOraCharset));
                case 113:
                    return new BaseData(19, new OracleImplBlob(Arrays.copyOf(b, len), (OracleImplStatement) implStatement));
                default:
                    return new BaseData(10, c.transliterator.decode(b, 0, len));
            }
        } catch (UtilException e) {
            throw conn.exceptions.getException(e);
        }
    }

    /** DATE: [century+100][year+100][month][day][hour+1][minute+1][second+1], then nanoseconds BE (TIMESTAMP). */
    public static Timestamp ORADate2JDBCDate(byte[] d) {
        // clear() drops the current time, so milliseconds stay zero. Fields are read in the
        // default time zone.
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months count from 0, hence d[2] - 1. Hour, minute and second are stored plus
        // one, so an hour byte of 11 means 10.
        c.set(((d[0] & 0xFF) - 100) * 100 + (d[1] & 0xFF) - 100, d[2] - 1, d[3], d[4] - 1, d[5] - 1, d[6] - 1);
        Timestamp t = new Timestamp(c.getTimeInMillis());
        if (d.length >= 11)
            t.setNanos((d[7] & 0xFF) << 24 | (d[8] & 0xFF) << 16 | (d[9] & 0xFF) << 8 | d[10] & 0xFF);
        return t;
    }
}
