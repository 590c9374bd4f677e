package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseBlob;
import com.lansadex.jdbc.base.BaseClob;
import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseImplResultSet;
import com.lansadex.jdbc.base.BaseImplStatement;
import com.lansadex.jdbc.base.BaseParameter;
import com.lansadex.jdbc.base.BaseParameters;
import com.lansadex.jdbc.base.BaseResultSet;
import com.lansadex.jdbc.base.BaseSQL;
import com.lansadex.jdbc.base.BaseStatement;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OALL7;
import com.lansadex.jdbc.oracle.net8.TTIFUN_ODNY;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OOPEN;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * A statement on its own server cursor (OOPEN on first use). A query is described by its text
 * (ODNY), then parsed, executed and fetched in one OALL7; other statements are parsed and executed
 * in one OALL7 whose status carries the update count. Parameter markers become :1, :2, ...; their
 * values go with the OALL7, a batch as one OALL7 with a row of values per parameter set. A PL/SQL
 * block (the {call} escapes) gets its OUT values in the reply; REF CURSOR OUT values are cursor
 * ids, returned as result sets of the statement (refCursorSupport) or as ResultSet values.
 * A Blob or Clob value of another origin goes in as a temporary LOB, freed after the call.
 * cancel() and the query timeout send a break for the running call (ORA-01013).
 */
public class OracleImplStatement extends BaseImplStatement {
    /**
     * Leading blanks or parentheses, then SELECT or WITH in any case, make a query; anything else
     * runs without a describe.
     */
    private static final Pattern QUERY = Pattern.compile("(?is)[\\s(]*(select|with)\\b.*");
    private static final Pattern PLSQL = Pattern.compile("(?is)\\s*(begin|declare)\\b.*");
    public OracleImplConnection implConn;
    /**
     * The value is -1 until the first run opens the cursor.
     */
    private short cid = -1;
    private BaseColumns columns;
    private OracleImplResultset resultSet;
    private int result = 1;
    private int updateCount, batchSize;
    private final ArrayList<Short> cursors = new ArrayList<>();
    private Short next;
    private int timeout;
    private volatile boolean executing;

    private static final class Timeouts {
        /**
         * The holder class creates the timer thread on first use; as a daemon, it does not keep
         * the JVM alive.
         */
        static final Timer TIMER = new Timer("query timeout", true);
    }

    public OracleImplStatement(OracleImplConnection connection) {
        implConn = connection;
        implConnection = connection;
    }

    protected void setSQL(BaseSQL sql) {
        super.setSQL(sql);
        // New text makes the cached description invalid.
        columns = null;
    }

    public void prepare() throws SQLException {
        // Markers are numbered from 1: three parameters become :1, :2, :3.
        for (int i = 0; i < sql.getParameterCount(); i++)
            sql.setParameter(i, ":" + (i + 1));
    }

    public int getRequiredSQLProcessing(String sql) {
        return 1;
    }

    private int prefetch() {
        return fetchSize > 0 ? fetchSize : 10;
    }

    TTIFUN_OALL7 run(String text, BaseColumns cols) throws SQLException {
        if (cid < 0) {
            TTIFUN_OOPEN open = new TTIFUN_OOPEN();
            implConn.call(open);
            cid = open.cid;
        }
        // The call commits on execute only in auto-commit mode outside a global transaction.
        TTIFUN_OALL7 call = new TTIFUN_OALL7(implConn, cid, text, cols, prefetch(), implConn.autoCommit && !implConn.globalTransaction);
        ArrayList<Object[]> lobs = new ArrayList<>();
        TimerTask t = new TimerTask() {
            public void run() {
                try {
                    OracleImplStatement.this.cancel();
                } catch (SQLException e) {
                }
            }
        };
        try {
            if (parameterSets != null && sql.getParameterCount() > 0) {
                // Temporary LOBs replace foreign values before setBinds, so the binds carry Oracle
                // locators.
                temporaryLobs(lobs);
                call.setBinds(parameterSets, this, PLSQL.matcher(text).matches());
            }
            if (timeout > 0)
                Timeouts.TIMER.schedule(t, timeout * 1000L);
            // executing is true only around the call, so a late timer firing sends no break to
            // another call.
            executing = true;
            implConn.call(call);
        } finally {
            executing = false;
            t.cancel();
            // Even when the call fails, each parameter gets its original value back and each
            // temporary LOB is freed.
            for (Object[] l : lobs) {
                ((BaseParameter) l[0]).setData(((BaseParameter) l[0]).getType(), l[1]);
                new OracleImplBlob.Op(TTIFUN_OLOBOPS.LOB_TMPFREE, (byte[]) l[2], implConn, 0, 0, 0, null);
            }
        }
        return call;
    }

    // {parameter, its value, the locator of the temporary LOB that replaces it}
    private void temporaryLobs(ArrayList<Object[]> lobs) throws SQLException {
        for (int k = 0; k < parameterSets.size(); k++) {
            BaseParameters set = (BaseParameters) parameterSets.get(k);
            for (int i = 1; i <= set.count(); i++) {
                BaseParameter p = set.getInput(i);
                Object o = p == null ? null : p.getObject();
                // A Blob already backed by an OracleImplBlob has a locator and is passed through
                // unchanged.
                if (o instanceof Blob && !(o instanceof BaseBlob && ((BaseBlob) o).getNativeImplBlob() instanceof OracleImplBlob)) {
                    OracleImplBlob b = new OracleImplBlob(OracleImplBlob.temporary(implConn, 0), this);
                    lobs.add(new Object[] {p, o, b.bloblocator});
                    // The whole value is read into memory, its length cut to int.
                    byte[] v = ((Blob) o).getBytes(1, (int) ((Blob) o).length());
                    b.setBytes(1, v, 0, v.length);
                    p.setData(19, new BaseBlob(b));
                } else if (o instanceof Clob && !(o instanceof BaseClob && ((BaseClob) o).getNativeImplClob() instanceof OracleImplClob)) {
                    OracleImplClob c = new OracleImplClob(OracleImplBlob.temporary(implConn, implConn.currentOraCharset), this,
                        implConn.currentOraCharset);
                    lobs.add(new Object[] {p, o, c.cloblocator});
                    String v = ((Clob) o).getSubString(1, (int) ((Clob) o).length());
                    c.setString(1, v, 0, v.length());
                    p.setData(20, new BaseClob(c));
                }
            }
        }
    }

    public void cancel() throws SQLException {
        // Outside a running call no break is sent, so none can hit the next call.
        if (executing)
            implConn.cancel();
    }

    public void setQueryTimeout(int seconds) {
        timeout = seconds;
    }

    public void execute() throws SQLException {
        String text = sql.getFormatted();
        cursors.clear();
        if (QUERY.matcher(text).matches()) {
            // The description is needed before run, because the OALL7 defines its columns from it.
            resultSet = new OracleImplResultset(this, describeColumns(null), run(text, columns), getMaxRows());
            result = 2;
        } else {
            updateCount = run(text, null).rowsProcessed;
            result = 3;
            if (PLSQL.matcher(text).matches()) {
                // A PL/SQL block reports no update count.
                result = 1;
                if (parameterSets != null)
                    outputs();
            }
        }
    }

    // REF CURSOR OUT values: cursor ids
    private void outputs() throws SQLException {
        BaseParameters set = (BaseParameters) parameterSets.get(0);
        for (int i = 1; i <= set.count(); i++) {
            BaseParameter p = set.getOutput(i);
            // -999 marks a REF CURSOR OUT parameter; null values are skipped.
            if (p == null || p.sqlType != -999 || p.isNull())
                continue;
            short id = ((Number) p.getObject()).shortValue();
            if (implConn.refCursorSupport) {
                cursors.add(id);
                // With refCursorSupport the parameter reads as null, and the cursor comes back
                // through getNextResultType.
                p.setNull(0);
            } else {
                OracleImplResultset rs = cursor(id);
                p.setData(0, new BaseResultSet(new BaseStatement(implConn.connection, ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY), rs, columns));
            }
        }
    }

    // the rows of an open cursor: describe it, define and fetch
    private OracleImplResultset cursor(short id) throws SQLException {
        TTIFUN_ODNY describe = new TTIFUN_ODNY(id, implConn);
        implConn.call(describe);
        columns = describe.getColumnDescriptions();
        // A fetch on a cursor that is already open sends no text and never commits.
        TTIFUN_OALL7 fetch = new TTIFUN_OALL7(implConn, id, null, columns, prefetch(), false);
        implConn.call(fetch);
        return new OracleImplResultset(this, columns, fetch, getMaxRows());
    }

    public void executeBatch() throws SQLException {
        batchSize = parameterSets.size();
        // The whole batch goes as one OALL7, so there are no per-set counts.
        run(sql.getFormatted(), null);
    }

    // the server reports one count for the whole batch
    public int[] getBatchRowsAffectedCount() {
        int[] counts = new int[batchSize];
        Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
        return counts;
    }

    public boolean supportsBatchParameters() {
        return sql.getParameterCount() > 0 && !QUERY.matcher(sql.getFormatted()).matches();
    }

    public BaseColumns describeColumns(BaseColumns desiredCols) throws SQLException {
        if (columns == null) {
            TTIFUN_ODNY describe = new TTIFUN_ODNY(sql.getFormatted(), implConn);
            implConn.call(describe);
            columns = describe.getColumnDescriptions();
        }
        return desiredCols != null ? desiredCols : columns;
    }

    // 2 rows (each REF CURSOR first), 3 update count, then 1: no more results
    public int getNextResultType() throws SQLException {
        if (!cursors.isEmpty()) {
            // Cursors are returned in parameter order, before the statement's own result.
            next = cursors.remove(0);
            return 2;
        }
        int r = result;
        // Each result is reported once.
        result = 1;
        return r;
    }

    public BaseImplResultSet getNextResultSet() throws SQLException {
        if (next != null)
            resultSet = cursor(next);
        next = null;
        return resultSet;
    }

    public int getNextRowsAffectedCount() throws SQLException {
        return updateCount;
    }
}
