package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.sqlserver.tds.TDSRPCCursorExecuteRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The rows of a server cursor, fetched in blocks of the fetch size (64 when unset) around the
 * position asked for; updates go to the row through sp_cursor.
 */
public class SQLServerImplResultSetServerSideCursor extends SQLServerImplResultSet
{
    private TDSRPCCursorExecuteRequest cursor;
    private List<BaseData[]> rows = List.of();
    /** The position of the first row fetched; 0 before any fetch. */
    private int first;
    private BaseData[] updates;

    public SQLServerImplResultSetServerSideCursor()
    {
    }

    public void initialize(TDSRPCCursorExecuteRequest request)
    {
        super.initialize(request);
        cursor = request;
        rows = List.of();
        first = 0;
        updates = null;
        int n = request.getRowCount();
        // A negative count means the server did not give one, and the last position stays unset.
        // 500 rows with maxRows 100 give 100.
        if (n >= 0)
            setMaxCursorPosition(request.maxRows > 0 ? Math.min(n, request.maxRows) : n);
    }

    /** Rows are kept whole, so a column can be read any number of times. */
    public int getColumnAccess()
    {
        return COLUMN_ACCESS_UNLIMITED;
    }

    public int getScrollType()
    {
        int s = cursor.getScrollOption();
        // The forward-only bits win over bit 8.
        return (s & 0x14) != 0 ? ResultSet.TYPE_FORWARD_ONLY : (s & 8) != 0 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public int getConcurrency()
    {
        return (cursor.getConcurrencyOption() & 1) != 0 ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE;
    }

    public void setFetchSize(int n)
    {
        if (n > 0)
            cursor.fetchSize = n;
    }

    /**
     * A position outside the rows held fetches the block starting there (NEXT on a forward-only
     * cursor), or, moving back, the block ending there.
     */
    public boolean fetchAtPosition(int pos) throws SQLException
    {
        int max = cursor.maxRows;
        // Positions are 1-based, and none past maxRows is fetched.
        if (pos < 1 || max > 0 && pos > max)
            return false;
        if (first == 0 || pos < first || pos >= first + rows.size())
        {
            int n = cursor.fetchSize > 0 ? cursor.fetchSize : 64;
            // With a fetch size of 64 and rows 65 to 128 held, position 10 fetches 1 to 64 and
            // position 200 fetches from 200 on.
            int start = pos < first ? Math.max(1, pos - n + 1) : pos;
            if (max > 0)
                n = Math.min(n, max - start + 1);
            rows = cursor.fetch(getScrollType() == ResultSet.TYPE_FORWARD_ONLY ? TDSRPCCursorExecuteRequest.NEXT
                : TDSRPCCursorExecuteRequest.ABSOLUTE, start, n, warnings);
            first = start;
        }
        // A block shorter than asked for ends the rows, so a position past it gives false.
        return pos - first < rows.size();
    }

    public BaseData getData(int column, int type) throws SQLException
    {
        // Valid only after fetchAtPosition has placed this position in the block; columns are
        // 1-based.
        return rows.get(cursorPosition - first)[column - 1];
    }

    public void updateData(int column, BaseData data) throws SQLException
    {
        if (updates == null)
            updates = new BaseData[cursor.cursorColumns.count(0)];
        updates[column - 1] = data;
    }

    /** The row held takes the new values. */
    public void updateRow() throws SQLException
    {
        // The row number is counted within the block held, from 1: position 70 with first at 65
        // gives 6. The held row changes only after the server accepted the update.
        cursor.updateRow(1, cursorPosition - first + 1, updates, warnings);
        BaseData[] row = rows.get(cursorPosition - first);
        for (int i = 0; updates != null && i < row.length; i++)
            if (updates[i] != null)
                row[i] = updates[i];
        updates = null;
    }

    public void deleteRow() throws SQLException
    {
        cursor.updateRow(2, cursorPosition - first + 1, null, warnings);
    }

    public void insertRow() throws SQLException
    {
        cursor.updateRow(4, 0, updates, warnings);
        updates = null;
    }

    public void cancelUpdates() throws SQLException
    {
        updates = null;
    }

    public void prepareInsertRow() throws SQLException
    {
        updates = null;
    }

    public void cancelInsertRow() throws SQLException
    {
        updates = null;
    }

    /** The rows held are read again from the table. */
    protected void refreshRow() throws SQLException
    {
        updates = null;
        // first stays the same, so positions keep pointing into the new block.
        rows = cursor.fetch(TDSRPCCursorExecuteRequest.REFRESH, 0, 0, warnings);
    }

    public void close() throws SQLException
    {
        cursor.closeCursor(warnings);
        cursor = null;
        rows = List.of();
        super.close();
    }
}
