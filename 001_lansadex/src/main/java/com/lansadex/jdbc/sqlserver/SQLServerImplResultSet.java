package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseImplResultSet;
import com.lansadex.jdbc.sqlserver.tds.TDSRequest;

import java.sql.SQLException;

/**
 * A forward-only row result read from the reply of a request.
 */
public class SQLServerImplResultSet extends BaseImplResultSet
{
    protected TDSRequest request;
    /** Statement.setMaxRows: no row past it is handed out; 0 for no limit. */
    int maxRows;

    public SQLServerImplResultSet()
    {
    }

    public void initialize(TDSRequest request)
    {
        this.request = request;
    }

    public boolean fetchAtPosition(int position) throws SQLException
    {
        // The limit is tested first, so no row past maxRows is read from the reply.
        return (maxRows == 0 || position <= maxRows) && request.getRow(warnings);
    }

    public BaseData getData(int column, int type) throws SQLException
    {
        request.getColumnDataForRow(column, type);
        return request.getColumn(column).data;
    }

    /** Reads the rows left, so the reply stands at the next result; then goes back to the pool. */
    public void close() throws SQLException
    {
        // With null warnings, whatever the skipped rows report is dropped. The next result of the
        // reply can be read only after this.
        while (request.getRow(null))
            ;
        request = null;
        super.close();
    }
}
