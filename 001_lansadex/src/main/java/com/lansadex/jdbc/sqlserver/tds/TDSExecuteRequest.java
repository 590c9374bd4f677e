/*
 * Sends a SQL batch whose whole body is the SQL text in UCS-2; setSQL stores the text that the
 * next submitRequest writes through writeRequest.
 */
package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.util.UtilException;

/**
 * A SQL batch (message type 1): the SQL text as UCS-2.
 */
public class TDSExecuteRequest extends TDSRequest
{
    private String sql;

    public TDSExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 1);
    }

    public void setSQL(String sql)
    {
        this.sql = sql;
    }

    protected void writeRequest() throws UtilException
    {
        writer.writeStringAsUCS2(sql);
    }
}
