package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

public final class SQLServerImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
    public SQLServerImplDatabaseMetaData(BaseConnectionProperties properties) throws SQLException
    {
    }

    public String getDatabaseProductName() throws SQLException
    {
        return "SQL Server";
    }

    /** As the server gave it at login, e.g. 8.00.0001. */
    public String getDatabaseProductVersion() throws SQLException
    {
        return ((SQLServerConnection) connection).implConnection.conn.serverVersion;
    }
}
