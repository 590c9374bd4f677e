package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseImplConnection;
import com.lansadex.jdbc.base.BaseImplResultSet;
import com.lansadex.jdbc.base.BaseImplStatement;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.tds.TDSConnection;
import com.lansadex.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.lansadex.util.UtilDebug;

import java.sql.Connection;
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
    /** In KB; long values beyond it are kept in a temporary file. */
    public int longDataCacheSize;
    private boolean explicitTransactions, snapshotSerializable;
    /**
     * Assumed until setTransactionIsolation succeeds; the server is never asked.
     */
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;

    public SQLServerImplConnection(SQLServerConnection connection)
    {
        this.connection = connection;
    }

    public void setup(BaseConnectionProperties props, BaseWarnings warnings, BaseExceptions exceptions, UtilDebug debug) throws SQLException
    {
        super.setup(props, warnings, exceptions, debug);
        // These flags are false unless the property says cursor or true.
        // sendStringParametersAsUnicode is the other way round: true unless "false".
        useServerSideCursor = "cursor".equalsIgnoreCase(props.get("selectMethod"));
        useServerSideUpdatableCursors = "true".equalsIgnoreCase(props.get("useServerSideUpdatableCursors"));
        sendStringParametersAsUnicode = !"false".equalsIgnoreCase(props.get("sendStringParametersAsUnicode"));
        alwaysReportTriggerResults = "true".equalsIgnoreCase(props.get("alwaysReportTriggerResults"));
        // The index of the value divided by 8: varchar at 0 gives 0, nvarchar at 8 gives 1,
        // describe at 17 gives 2. An unknown or missing value gives -1, and -1 / 8 is 0.
        receiveStringParameterType = "varchar.nvarchar.describe".indexOf(String.valueOf(props.get("receiveStringParameterType")).toLowerCase()) / 8;
        explicitTransactions = "explicit".equalsIgnoreCase(props.get("transactionMode"));
        snapshotSerializable = "true".equalsIgnoreCase(props.get("snapshotSerializable"));
        // Must be an integer, or Integer.parseInt throws NumberFormatException.
        longDataCacheSize = Integer.parseInt(props.get("longDataCacheSize"));
    }

    public void open() throws SQLException
    {
        // The constructor logs in; the writer and reader come from it after that.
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

    /** Nothing to do at open: the XA resource enlists the session per branch (TDSDTCRequest). */
    public void prepareForXA() throws SQLException
    {
    }

    /** Runs SQL as a batch of its own through the connection's reader; an error is thrown. */
    private void run(String sql) throws SQLException
    {
        TDSExecuteRequest request = new TDSExecuteRequest(conn, reader, writer);
        request.setSQL(sql);
        request.submitRequest();
        request.processReply(2, warnings);
    }

    /** A name as a delimited identifier: USE and savepoints take no parameters. */
    private static String quote(String name)
    {
        // A closing bracket is doubled: a]b becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }

    private static final String COMMIT = "IF @@TRANCOUNT > 0 COMMIT TRAN", ROLLBACK = "IF @@TRANCOUNT > 0 ROLLBACK TRAN";

    /** Implicit mode lets the server open a transaction with the next statement; explicit mode opens one now. */
    public void startManualTransactionMode() throws SQLException
    {
        run(explicitTransactions ? "BEGIN TRAN" : "SET IMPLICIT_TRANSACTIONS ON");
    }

    public void stopManualTransactionMode() throws SQLException
    {
        // Commits what is open before implicit mode is turned off.
        run(explicitTransactions ? COMMIT : COMMIT + "; SET IMPLICIT_TRANSACTIONS OFF");
    }

    /** In explicit mode the next transaction begins at once. */
    public void commitTransaction() throws SQLException
    {
        run(explicitTransactions ? COMMIT + "; BEGIN TRAN" : COMMIT);
    }

    public void rollbackTransaction() throws SQLException
    {
        run(explicitTransactions ? ROLLBACK + "; BEGIN TRAN" : ROLLBACK);
    }

    public void rollbackTransaction(String savepointName) throws SQLException
    {
        run("ROLLBACK TRAN " + quote(savepointName));
    }

    public void setSavepoint(String name) throws SQLException
    {
        run("SAVE TRAN " + quote(name));
    }

    /** The server has no release: a savepoint lasts until its transaction ends. */
    public void implicitReleaseSavepoint(String name) throws SQLException
    {
    }

    public void releaseSavepoint(String name) throws SQLException
    {
    }

    /** As the server reported it by ENVCHANGE at login or after USE. */
    public String getCatalog() throws SQLException
    {
        return conn.database;
    }

    public void setCatalog(String catalog) throws SQLException
    {
        // getCatalog follows what the server reports, not this name.
        run("USE " + quote(catalog));
    }

    public int getTransactionIsolation() throws SQLException
    {
        return transactionIsolation;
    }

    /** SERIALIZABLE means SNAPSHOT with snapshotSerializable=true. */
    public void setTransactionIsolation(int level) throws SQLException
    {
        // JDBC levels are the single bits 1, 2, 4 and 8, and the bit number picks the name: 4
        // gives 2, REPEATABLE READ. 0, combined bits and higher bits are refused.
        int i = Integer.numberOfTrailingZeros(level);
        if (Integer.bitCount(level) != 1 || i > 3)
            throw exceptions.getException(6069, new String[] { "Connection.setTransactionIsolation" });
        run("SET TRANSACTION ISOLATION LEVEL " + (i == 3 && snapshotSerializable ? "SNAPSHOT"
            : new String[] { "READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ", "SERIALIZABLE" }[i]));
        // Kept only after the server accepted the SET.
        transactionIsolation = level;
    }

    /** The server keeps these values in columns of 128 characters. */
    private static String clientInfo(String v)
    {
        // Longer values are cut, so 200 characters become the first 128.
        return v.length() > 128 ? v.substring(0, 128) : v;
    }

    public String setClientApplicationName(String v) throws SQLException
    {
        return clientInfo(v);
    }

    public String setClientHostName(String v) throws SQLException
    {
        return clientInfo(v);
    }

    public String setClientUser(String v) throws SQLException
    {
        return clientInfo(v);
    }

    public String setClientAccountingInfo(String v) throws SQLException
    {
        return clientInfo(v);
    }
}
