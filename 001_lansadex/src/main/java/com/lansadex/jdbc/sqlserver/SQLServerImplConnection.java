package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseImplConnection;
import com.lansadex.jdbc.base.BaseImplResultSet;
import com.lansadex.jdbc.base.BaseImplStatement;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.tds.TDSConnection;
import com.lansadex.util.UtilDebug;

import java.sql.SQLException;

/**
 * The SQL Server side of a connection: its properties, the TDS connection, and its statements.
 */
public final class SQLServerImplConnection extends BaseImplConnection
{
    /** The TEXTSIZE a server sets for clients that log in with the ODBC flag, as this one does. */
    public static int defaultMaxFieldSize = Integer.MAX_VALUE;

    public SQLServerConnection connection;
    public TDSConnection conn;
    public SQLServerByteOrderedDataReader reader;
    public SQLServerByteOrderedDataWriter writer;
    /** The TEXTSIZE last set on the server. */
    public int maxFieldSize = defaultMaxFieldSize;
    public int maxPrecision = 38;
    public int lockingModeConcurrency;
    public boolean useServerSideCursor;
    public boolean useServerSideUpdatableCursors;
    public boolean sendStringParametersAsUnicode;
    public boolean alwaysReportTriggerResults;
    /** 0 varchar, 1 nvarchar, 2 describe */
    public int receiveStringParameterType;

    public SQLServerImplConnection(SQLServerConnection connection)
    {
        this.connection = connection;
    }

    public void setup(BaseConnectionProperties props, BaseWarnings warnings, BaseExceptions exceptions, UtilDebug debug) throws SQLException
    {
        super.setup(props, warnings, exceptions, debug);
        useServerSideCursor = "cursor".equalsIgnoreCase(props.get("selectMethod"));
        useServerSideUpdatableCursors = "true".equalsIgnoreCase(props.get("useServerSideUpdatableCursors"));
        sendStringParametersAsUnicode = !"false".equalsIgnoreCase(props.get("sendStringParametersAsUnicode"));
        alwaysReportTriggerResults = "true".equalsIgnoreCase(props.get("alwaysReportTriggerResults"));
        receiveStringParameterType = "varchar.nvarchar.describe".indexOf(String.valueOf(props.get("receiveStringParameterType")).toLowerCase()) / 8;
    }

    public void open() throws SQLException
    {
        conn = new TDSConnection(connection, connectProps, exceptions, warnings);
        writer = conn.getWriter();
        reader = conn.createReader();
    }

    public void close() throws SQLException
    {
        if (conn != null)
            conn.close();
    }

    public BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        SQLServerImplStatement statement = new SQLServerImplStatement(conn, resultSetType, resultSetConcurrency, exceptions);
        statement.implConnection = this;
        return statement;
    }

    /** Pooled result set objects go back to the connection's stack of their kind. */
    public void putImplResultSet(BaseImplResultSet rs) throws SQLException
    {
        if (rs instanceof SQLServerImplResultSetServerSideCursor)
            connection.putImplResultSetServerSideCursor((SQLServerImplResultSetServerSideCursor) rs);
        else if (rs instanceof SQLServerImplResultSet)
            connection.putImplResultSet((SQLServerImplResultSet) rs);
    }

    public void reset() throws SQLException
    {
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
    }

    private SQLException notSupported(String what)
    {
        return exceptions.getException(6003, new String[] { what });
    }

    public void prepareForXA() throws SQLException
    {
        throw notSupported("XA");
    }

    public void startManualTransactionMode() throws SQLException
    {
        throw notSupported("setAutoCommit(false)");
    }

    public void stopManualTransactionMode() throws SQLException
    {
        throw notSupported("setAutoCommit(true)");
    }

    public void commitTransaction() throws SQLException
    {
        throw notSupported("commit");
    }

    public void rollbackTransaction() throws SQLException
    {
        throw notSupported("rollback");
    }

    public void rollbackTransaction(String savepointName) throws SQLException
    {
        throw notSupported("rollback");
    }

    public void setSavepoint(String name) throws SQLException
    {
        throw notSupported("setSavepoint");
    }

    public void implicitReleaseSavepoint(String name) throws SQLException
    {
        throw notSupported("releaseSavepoint");
    }

    public void releaseSavepoint(String name) throws SQLException
    {
        throw notSupported("releaseSavepoint");
    }

    public String getCatalog() throws SQLException
    {
        throw notSupported("getCatalog");
    }

    public void setCatalog(String catalog) throws SQLException
    {
        throw notSupported("setCatalog");
    }

    public int getTransactionIsolation() throws SQLException
    {
        throw notSupported("getTransactionIsolation");
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        throw notSupported("setTransactionIsolation");
    }
}
