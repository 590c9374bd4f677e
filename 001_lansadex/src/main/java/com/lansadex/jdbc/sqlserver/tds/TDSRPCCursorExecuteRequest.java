package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A select read through a server cursor: sp_cursoropen (with the parameter definition and values
 * when there are markers), sp_cursorfetch in blocks, sp_cursor for updates, sp_cursorclose. The
 * open's reply is read whole; its column descriptions stay, and it reports one row result.
 */
public class TDSRPCCursorExecuteRequest extends TDSRPCExecuteRequest
{
    /** sp_cursorfetch types */
    public static final int NEXT = 2, ABSOLUTE = 0x10, REFRESH = 0x80;
    private final int scrollOption, concurrencyOption;
    private final String table;
    private TDSRPCParameter handle, scrollopt, ccopt, rowcount;
    private boolean resultPending;
    public int maxRows, fetchSize;
    /** The columns of the open's reply. */
    public BaseColumns cursorColumns;

    /**
     * scrollopt: KEYSET 1 (sensitive), FORWARD_ONLY 4, STATIC 8 (insensitive). ccopt: READ_ONLY 1,
     * else for updates or FOR UPDATE SCROLL_LOCKS 2 (locking mode 1) or OPTIMISTIC 4.
     */
    public TDSRPCCursorExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, boolean isPrepared, int resultSetScrollType, int resultSetConcurrency, String tableName, boolean useServerSideUpdatableCursors, int lockingModeConcurrency, boolean hasForUpdate, boolean hasForReadOnly)
    {
        super(conn, reader, writer);
        table = tableName == null ? "" : tableName;
        // Any scroll type other than the two scrollable ones opens a forward-only cursor.
        scrollOption = resultSetScrollType == ResultSet.TYPE_SCROLL_INSENSITIVE ? 8 : resultSetScrollType == ResultSet.TYPE_SCROLL_SENSITIVE ? 1 : 4;
        // FOR READ ONLY wins over everything. Without FOR UPDATE, an updatable result set asks for
        // a locking option only when server-side updatable cursors are on. Example:
        // CONCUR_UPDATABLE with that flag off and no FOR UPDATE gives READ_ONLY 1.
        concurrencyOption = hasForReadOnly || !hasForUpdate && !(useServerSideUpdatableCursors && resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
            ? 1 : lockingModeConcurrency == 1 ? 2 : 4;
    }

    /** ALLOW_DIRECT is never asked for: only simple selects get a cursor. */
    public boolean getExecutingSQLDirectly()
    {
        return false;
    }

    public void setFetchSize(int maxRows, int fetchSize)
    {
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
    }

    /** The row result once after the open, then none. */
    public int getResultType()
    {
        // Before any open, or after a close, nothing is pending and the answer is 1, no more
        // results.
        if (!resultPending)
            return 1;
        resultPending = false;
        return 2;
    }

    public void execute(BaseWarnings warnings) throws SQLException
    {
        // A reopened statement first closes its previous cursor, so handle refers to one cursor at
        // most.
        closeCursor(warnings);
        boolean params = userParameters.size() > 0;
        // A cursor open takes one parameter set, so only set 0's values are sent.
        if (params)
            setValues(0);
        addRPCToBatch("sp_cursoropen", 0);
        // handle, scrollopt, ccopt and rowcount are output parameters: the reply writes the cursor
        // handle, the accepted options and the row count into their data.
        addRPCParameter(handle = new TDSRPCParameter(4, null, true));
        addRPCParameter(new TDSRPCParameter(10, sql, false));
        // 0x1000 is added only when a parameter definition and values follow the options.
        addRPCParameter(scrollopt = new TDSRPCParameter(4, scrollOption | (params ? 0x1000 : 0), true));
        addRPCParameter(ccopt = new TDSRPCParameter(4, concurrencyOption, true));
        addRPCParameter(rowcount = new TDSRPCParameter(4, null, true));
        if (params)
        {
            addRPCParameter(new TDSRPCParameter(10, declarations(), false));
            addUserParametersToRPC();
        }
        submitRequest();
        // Server errors of the open are thrown here, since mode 2 reads its reply to the end.
        processReply(2, warnings);
        cursorColumns = getColumnDescriptions();
        // A zero handle means no cursor was opened, so no row result is reported.
        resultPending = handle() != 0;
    }

    private int handle()
    {
        // After closeCursor the handle is null and counts as 0, so a second close sends nothing.
        return handle == null ? 0 : handle.data.getIntegerNoConvert();
    }

    /** The scroll and concurrency options the server accepted. */
    public int getScrollOption()
    {
        return scrollopt.data.getIntegerNoConvert();
    }

    public int getConcurrencyOption()
    {
        return ccopt.data.getIntegerNoConvert();
    }

    /** The rows of the cursor, or -1 when the server does not know them yet. */
    public int getRowCount()
    {
        return rowcount.data.isNull() ? -1 : rowcount.data.getIntegerNoConvert();
    }

    /** Submits a procedure on this cursor with these further parameters. */
    private void call(String procedure, Object... values) throws SQLException
    {
        addRPCToBatch(procedure, 0);
        addRPCParameter(new TDSRPCParameter(4, handle(), false));
        // Parameters already built, such as sp_cursor's named values, go as they are. Strings go
        // as type 10, any other value as type 4.
        for (Object v : values)
            addRPCParameter(v instanceof TDSRPCParameter ? (TDSRPCParameter) v : new TDSRPCParameter(v instanceof String ? 10 : 4, v, false));
        submitRequest();
    }

    /** sp_cursorfetch: the rows, each a copy of its column values (long values as strings or bytes). */
    public List<BaseData[]> fetch(int fetchType, int rowNumber, int rows, BaseWarnings warnings) throws SQLException
    {
        call("sp_cursorfetch", fetchType, rowNumber, rows);
        List<BaseData[]> list = new ArrayList<>();
        // Mode 1 stops at the fetch's column descriptions so getRow can read the rows. Mode 2
        // afterwards reads the rest and throws any server error.
        processReply(1, warnings);
        while (getRow(warnings))
        {
            BaseData[] row = new BaseData[getColumnDescriptions().count(0)];
            for (int i = 1; i <= row.length; i++)
            {
                getColumnDataForRow(i, 10);
                BaseData d = getColumn(i).data;
                // Copied because the column's data is overwritten by the next row. Type 10 turns
                // long values into strings or bytes rather than a Blob or Clob over a buffer the
                // next row reuses.
                row[i - 1] = new BaseData(d.getType(), d.getObject());
            }
            list.add(row);
        }
        processReply(2, warnings);
        return list;
    }

    /**
     * sp_cursor UPDATE 1, DELETE 2 or INSERT 4 on a row of the last fetch (from 1), the values
     * given passed by column name.
     */
    public void updateRow(int operation, int rowInFetch, BaseData[] values, BaseWarnings warnings) throws SQLException
    {
        // sp_cursor takes the operation, the row in the fetch and the table ahead of the values.
        // The table is "" when none was given.
        List<Object> p = new ArrayList<>(List.of(operation, rowInFetch, table));
        for (int i = 0; values != null && i < values.length; i++)
            if (values[i] != null)
            {
                TDSRPCParameter v = new TDSRPCParameter(values[i].getType(), values[i].getObject(), false);
                // values[i] is column i + 1 of the open's reply. Null entries are not sent.
                v.name = "@" + cursorColumns.get(i + 1).name;
                p.add(v);
            }
        call("sp_cursor", p.toArray());
        processReply(2, warnings);
    }

    public void closeCursor(BaseWarnings warnings) throws SQLException
    {
        if (handle() == 0)
            return;
        call("sp_cursorclose");
        // The handle is cleared before the reply is read, so an error in the close does not leave
        // this cursor to be closed again.
        handle = null;
        resultPending = false;
        processReply(2, warnings);
    }

    public void unprepare(BaseWarnings warnings) throws SQLException
    {
        closeCursor(warnings);
    }
}
