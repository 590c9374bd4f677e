/*
 * Answers JDBC metadata calls for SQL Server with fixed values, or with the version the TDS
 * connection stored at login. getCatalogResultSet builds the table-type list in memory. It sends
 * the catalog methods listed in PROCEDURES to the matching system stored procedure through query,
 * and passes any other method to the base class.
 */
package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseColumn;
import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseImplDatabaseMetaData;
import com.lansadex.jdbc.base.BaseResultSet;
import com.lansadex.jdbc.base.BaseStatement;
import com.lansadex.jdbc.base.BaseTableTypes;
import com.lansadex.jdbc.base.BaseTableTypesImplResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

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
        // The value is read through the SQLServerConnection's implConnection and its
        // TDSConnection.
        return ((SQLServerConnection) connection).implConnection.conn.serverVersion;
    }

    public boolean supportsGetGeneratedKeys()
    {
        return true;
    }

    /** As SQLServerImplConnection keeps them. */
    public int getClientInfoLength(String name)
    {
        return 128;
    }

    // The catalog procedures, called with name, owner, qualifier (and column or table types).
    private static final String[] PROCEDURES = { "getTables", "sp_tables", "getColumns", "sp_columns", "getPrimaryKeys", "sp_pkeys",
        "getProcedures", "sp_stored_procedures", "getProcedureColumns", "sp_sproc_columns", "getTypeInfo", "sp_datatype_info" };

    public ResultSet getCatalogResultSet(String method, Object[] args) throws SQLException
    {
        // The list is built here without a server call: three rows under one VARCHAR column named
        // TABLE_TYPE, wrapped in a result set of a new statement.
        if (method.equals("getTableTypes"))
        {
            BaseTableTypes types = new BaseTableTypes();
            for (String t : new String[] { "SYSTEM TABLE", "TABLE", "VIEW" })
                types.add(t);
            BaseColumns columns = new BaseColumns();
            BaseColumn c = new BaseColumn();
            c.name = c.label = "TABLE_TYPE";
            c.setType(Types.VARCHAR);
            columns.add(c);
            return new BaseResultSet((BaseStatement) connection.createStatement(), new BaseTableTypesImplResultSet(types), columns);
        }
        // PROCEDURES holds pairs, so i steps by 2 over the method names and i + 1 is the
        // procedure.
        for (int i = 0; i < PROCEDURES.length; i += 2)
            if (PROCEDURES[i].equals(method))
            {
                // With no arguments, such as for getTypeInfo, the procedure runs without
                // parameters.
                if (args.length == 0)
                    return query("exec " + PROCEDURES[i + 1], args);
                // JDBC passes catalog, schema, name, but the procedures take name, owner,
                // qualifier, so the first three are reversed; getTables("db", "dbo", "T%",
                // {"TABLE","VIEW"}) gives {"T%", "dbo", "db", "'TABLE','VIEW'"}.
                Object[] p = { args[2], args[1], args[0], args.length > 3 ? args[3] : null };
                // sp_tables takes the table types as one string: 'TABLE','VIEW'
                if (p[3] instanceof String[])
                    p[3] = "'" + String.join("','", (String[]) p[3]) + "'";
                // A fourth placeholder is added only when the caller gave a fourth argument.
                return query("exec " + PROCEDURES[i + 1] + " ?, ?, ?" + (args.length > 3 ? ", ?" : ""),
                    args.length > 3 ? p : new Object[] { p[0], p[1], p[2] });
            }
        return super.getCatalogResultSet(method, args);
    }
}
