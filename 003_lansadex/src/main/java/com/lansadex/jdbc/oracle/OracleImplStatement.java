package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseImplResultSet;
import com.lansadex.jdbc.base.BaseImplStatement;
import com.lansadex.jdbc.base.BaseSQL;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OALL7;
import com.lansadex.jdbc.oracle.net8.TTIFUN_ODNY;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OOPEN;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * A statement on its own server cursor (OOPEN on first use). A query is described by its text
 * (ODNY), then parsed, executed and fetched in one OALL7; other statements are parsed and executed
 * in one OALL7 whose status carries the update count.
 */
public class OracleImplStatement extends BaseImplStatement {
    private static final Pattern QUERY = Pattern.compile("(?is)[\\s(]*(select|with)\\b.*");
    public OracleImplConnection implConn;
    private short cid = -1;
    private BaseColumns columns;
    private OracleImplResultset resultSet;
    private int result = 1;
    private int updateCount;

    public OracleImplStatement(OracleImplConnection connection) {
        implConn = connection;
        implConnection = connection;
    }

    protected void setSQL(BaseSQL sql) {
        super.setSQL(sql);
        columns = null;
    }

    public int getRequiredSQLProcessing(String sql) {
        return 1;
    }

    TTIFUN_OALL7 run(String text, BaseColumns cols) throws SQLException {
        if (cid < 0) {
            TTIFUN_OOPEN open = new TTIFUN_OOPEN();
            implConn.call(open);
            cid = open.cid;
        }
        TTIFUN_OALL7 call = new TTIFUN_OALL7(implConn, cid, text, cols, fetchSize > 0 ? fetchSize : 10, implConn.autoCommit && !implConn.globalTransaction);
        implConn.call(call);
        return call;
    }

    public void execute() throws SQLException {
        String text = sql.getFormatted();
        if (QUERY.matcher(text).matches()) {
            resultSet = new OracleImplResultset(this, describeColumns(null), run(text, columns), getMaxRows());
            result = 2;
        } else {
            updateCount = run(text, null).rowsProcessed;
            result = 3;
        }
    }

    public BaseColumns describeColumns(BaseColumns desiredCols) throws SQLException {
        if (columns == null) {
            TTIFUN_ODNY describe = new TTIFUN_ODNY(sql.getFormatted(), implConn);
            implConn.call(describe);
            columns = describe.getColumnDescriptions();
        }
        return desiredCols != null ? desiredCols : columns;
    }

    // 2 rows, 3 update count, then 1: no more results
    public int getNextResultType() throws SQLException {
        int r = result;
        result = 1;
        return r;
    }

    public BaseImplResultSet getNextResultSet() {
        return resultSet;
    }

    public int getNextRowsAffectedCount() throws SQLException {
        return updateCount;
    }
}
