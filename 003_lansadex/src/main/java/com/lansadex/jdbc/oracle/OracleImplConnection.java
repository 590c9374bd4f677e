/*
 * Runs one Oracle session over a TCP socket. open() connects, negotiates the protocol and
 * charsets, logs in and reads the version; after that every request goes through the synchronized
 * call(). comm is the shared link, and null means not open. Commit, savepoints and isolation are
 * SQL run on one lazily made internal statement, while rollback is a protocol function. After each
 * commit or rollback, begin() restarts a read-only transaction when manual mode needs one.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseImplConnection;
import com.lansadex.jdbc.base.BaseImplStatement;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.oracle.net8.OracleNet8Communication;
import com.lansadex.jdbc.oracle.net8.TNSConnectPacket;
import com.lansadex.jdbc.oracle.net8.TTIDataPacket;
import com.lansadex.jdbc.oracle.net8.TTIFUNDataPacket;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OAUTH;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OLOGOFF;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OROLLBACK;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OVERSION;
import com.lansadex.jdbc.oracle.net8.TTIPRODataPacket;
import com.lansadex.util.UtilDebug;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * One Oracle session: TNS connect, TTIPRO, login, OVERSION, then function calls through call().
 * Character sets: the server charset TTIPRO reports is the wire charset when the client knows it
 * (UtilTransliterator.GetNewTransliteratorForOracleCharset); otherwise the client writes and reads
 * AL32UTF8 (873) and wireCSmatchesOracleCS is false, which sends SQL text as CLR with its length in
 * characters and reads the OVERSION banner as CLR.
 * Transactions: commit is COMMIT, with WRITE IMMEDIATE|BATCH WAIT|NOWAIT after commitBehavior;
 * rollback is OROLLBACK; in manual mode a read-only connection starts each transaction with SET
 * TRANSACTION READ ONLY.
 */
public class OracleImplConnection extends BaseImplConnection {
    public OracleConnection connection;
    public boolean FetchTSWTZasTimestamp;
    public boolean sendFloatParametersAsString, refCursorSupport;
    /**
     * Cleared only in the fallback in open(). In that case currentOraCharset holds 873, while
     * originalReportedOraCharset keeps the server's value.
     */
    public boolean wireCSmatchesOracleCS = true;
    public short currentOraCharset;
    public short originalReportedOraCharset;
    public int maxLocatorLength = 86;
    // 10.2.0.1.0 is 1002000100
    public long oracleServerVersion;
    public String serverVersion;
    /**
     * null before open(), after close() and after a failed open(); call(), cancel(), begin() and
     * close() test it.
     */
    OracleNet8Communication comm;
    boolean autoCommit = true;
    // set by the XA resource while a global transaction branch is attached: no call commits then
    public boolean globalTransaction;
    private int isolation = Connection.TRANSACTION_READ_COMMITTED;
    /**
     * The text that commitTransaction and stopManualTransactionMode run; setup() may replace it
     * with a COMMIT WRITE form.
     */
    private String commit = "COMMIT";
    private boolean readOnly;
    /**
     * Made on first use by execute() and reused for every internal SQL command.
     */
    private OracleImplStatement internal;

    public OracleImplConnection(OracleConnection connection) {
        this.connection = connection;
    }

    public boolean getAllowMaxFloat() {
        return false;
    }

    public int getNumberPrecisionScaleOption() {
        return 0;
    }

    @Override
    public void setup(BaseConnectionProperties props, BaseWarnings warnings, BaseExceptions exceptions, UtilDebug debug) throws SQLException {
        super.setup(props, warnings, exceptions, debug);
        FetchTSWTZasTimestamp = "true".equalsIgnoreCase(props.get("FetchTSWTZasTimestamp"));
        sendFloatParametersAsString = "true".equalsIgnoreCase(props.get("sendFloatParametersAsString"));
        // On unless the property is exactly "false", in any case.
        refCursorSupport = !"false".equalsIgnoreCase(props.get("refCursorSupport"));
        // String.valueOf turns a missing property into "null", which matches neither prefix, so
        // the plain COMMIT stays. "nowait_immediate" gives COMMIT WRITE IMMEDIATE NOWAIT, and
        // "wait" gives COMMIT WRITE BATCH WAIT.
        String b = String.valueOf(props.get("commitBehavior")).toLowerCase();
        if (b.startsWith("wait") || b.startsWith("nowait"))
            commit = "COMMIT WRITE " + (b.endsWith("immediate") ? "IMMEDIATE " : "BATCH ") + (b.startsWith("wait") ? "WAIT" : "NOWAIT");
    }

    /**
     * Missing properties read as empty strings, so the length tests in open() need no null checks.
     */
    private String prop(String name) {
        String v = connectProps.get(name);
        return v == null ? "" : v;
    }

    @Override
    public void open() throws SQLException {
        String host = prop("serverName"), service = prop("serviceName"), type = prop("serverType");
        // An empty portNumber means 1521. A value that is not a number makes Integer.parseInt
        // throw before any socket exists.
        int port = prop("portNumber").length() > 0 ? Integer.parseInt(prop("portNumber")) : 1521;
        String address = host + ":" + port;
        Socket socket;
        try {
            socket = new Socket(host, port);
            // Disables Nagle's algorithm, so each small request goes out at once instead of
            // waiting to be batched.
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            throw exceptions.getException(7002, new String[] {address, e.toString()}, "08001", 0);
        }
        try {
            comm = new OracleNet8Communication(socket, exceptions, warnings);
            String local = InetAddress.getLocalHost().getHostName();
            // The descriptor names SERVICE_NAME when serviceName is set, else SID. SERVER is
            // added, upper-cased, only for a non-empty serverType.
            TNSConnectPacket.connect(comm, address, "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port
                + "))(CONNECT_DATA=" + (service.length() > 0 ? "(SERVICE_NAME=" + service : "(SID=" + prop("SID")) + ")"
                + (type.length() > 0 ? "(SERVER=" + type.toUpperCase() + ")" : "") + "(CID=(PROGRAM=lansadex)(HOST=" + local
                + ")(USER=" + System.getProperty("user.name") + "))))");
            TTIPRODataPacket pro = new TTIPRODataPacket(0);
            pro.call(comm);
            originalReportedOraCharset = currentOraCharset = (short) pro.srvCharSet;
            try {
                // A charset with no client transliterator throws UtilException. That switches the
                // session to 873 and clears wireCSmatchesOracleCS.
                comm.transliterator = UtilTransliterator.GetNewTransliteratorForOracleCharset(currentOraCharset);
            } catch (UtilException e) {
                currentOraCharset = 873;
                wireCSmatchesOracleCS = false;
                comm.transliterator = UtilTransliterator.GetNewTransliteratorForOracleCharset(873);
            }
            // A national charset of 0 from TTIPRO is replaced by 2000 before the lookup.
            comm.transliteratorForNationalCharset = UtilTransliterator.GetNewTransliteratorForOracleCharset(
                pro.originalReportedOraNCharset == 0 ? 2000 : pro.originalReportedOraNCharset);
            // The reader gets both transliterators here, before the login and OVERSION replies are
            // read.
            comm.getReader().setTransliterator(comm.transliterator);
            comm.getReader().setTransliteratorForNationalCharacterSet(comm.transliteratorForNationalCharset);
            String role = prop("sysLoginRole");
            // 1 is always set. 0x20 is added for a SYSDBA role and 0x40 for SYSOPER, compared
            // without case; any other role adds nothing.
            TTIFUN_OAUTH.login(comm, prop("user"), prop("password"),
                1 | (role.equalsIgnoreCase("SYSDBA") ? 0x20 : role.equalsIgnoreCase("SYSOPER") ? 0x40 : 0));
            TTIFUN_OVERSION version = new TTIFUN_OVERSION(wireCSmatchesOracleCS);
            version.call(comm);
            serverVersion = version.RdbmsVersion;
            // 5 fields in 8, 4, 8, 4, 8 bits: 0x0A200100 is 10.2.0.1.0
            int v = version.RetVerNum;
            // Each field becomes two decimal digits, so 0x0A200100 gives 10*10^8 + 2*10^6 + 0*10^4
            // + 1*100 + 0 = 1002000100.
            oracleServerVersion = (v >>> 24) * 100000000L + (v >> 20 & 0xF) * 1000000L + (v >> 12 & 0xFF) * 10000L
                + (v >> 8 & 0xF) * 100L + (v & 0xFF);
        } catch (UtilException | IOException | SQLException e) {
            // Closes the socket and clears comm, so a failed open leaves no half-open session. A
            // close error is dropped, so the first cause is the one thrown.
            try {
                socket.close();
            } catch (IOException e2) {
            }
            comm = null;
            throw exceptions.getException(e);
        }
    }

    /** Sends a function and reads its reply; server errors come back as SQLExceptions. */
    public synchronized void call(TTIFUNDataPacket function) throws SQLException {
        // Synchronized, so each request and its reply finish before another thread sends the next
        // one.
        if (comm == null)
            throw exceptions.getException(6009);
        try {
            function.call(comm);
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
    }

    private void execute(String sql) throws SQLException {
        if (internal == null)
            internal = new OracleImplStatement(this);
        internal.run(sql, null);
    }

    /** A break for the call that awaits its reply (Statement.cancel, query timeout). */
    public void cancel() throws SQLException {
        try {
            // Not synchronized, so it can reach the socket while another thread is blocked in
            // call() waiting for a reply.
            if (comm != null)
                TTIDataPacket.cancel(comm);
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
    }

    // a transaction of the manual mode begins
    private void begin() throws SQLException {
        // Acts only in manual mode, on a read-only connection with an open link; otherwise nothing
        // is sent.
        if (readOnly && !autoCommit && comm != null)
            execute("SET TRANSACTION READ ONLY");
    }

    @Override
    public void close() throws SQLException {
        // A second close does nothing. The finally block closes the link and clears comm even when
        // OLOGOFF fails, and that failure still propagates.
        if (comm == null)
            return;
        try {
            call(new TTIFUN_OLOGOFF());
        } finally {
            comm.close();
            comm = null;
        }
    }

    @Override
    public void reset() throws SQLException {
    }

    @Override
    public void prepareForXA() throws SQLException {
    }

    @Override
    public BaseImplStatement createImplStatement(int type, int concurrency) throws SQLException {
        return new OracleImplStatement(this);
    }

    @Override
    public void startManualTransactionMode() throws SQLException {
        // The flag must be false before begin(), which only acts in manual mode.
        autoCommit = false;
        begin();
    }

    // back to auto-commit: the open transaction is committed
    @Override
    public void stopManualTransactionMode() throws SQLException {
        // autoCommit becomes true only after the commit succeeds, so a failed commit leaves manual
        // mode on.
        execute(commit);
        autoCommit = true;
    }

    @Override
    public void commitTransaction() throws SQLException {
        execute(commit);
        begin();
    }

    @Override
    public void rollbackTransaction() throws SQLException {
        call(new TTIFUN_OROLLBACK());
        begin();
    }

    @Override
    public void rollbackTransaction(String savepoint) throws SQLException {
        execute("ROLLBACK TO SAVEPOINT " + quote(savepoint));
    }

    @Override
    public void setSavepoint(String name) throws SQLException {
        execute("SAVEPOINT " + quote(name));
    }

    // a name as a quoted identifier
    static String quote(String name) {
        // Doubling embedded quotes keeps the name one identifier: a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // Oracle has no release of a savepoint; it ends with the transaction
    @Override
    public void implicitReleaseSavepoint(String name) throws SQLException {
    }

    @Override
    public void releaseSavepoint(String name) throws SQLException {
    }

    @Override
    public String getCatalog() throws SQLException {
        return null;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return isolation;
    }

    // Oracle knows READ COMMITTED and SERIALIZABLE
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // Any level other than SERIALIZABLE is sent and recorded as READ COMMITTED. The field
        // changes only after the ALTER succeeds.
        boolean serializable = level == Connection.TRANSACTION_SERIALIZABLE;
        execute("ALTER SESSION SET ISOLATION_LEVEL = " + (serializable ? "SERIALIZABLE" : "READ COMMITTED"));
        isolation = serializable ? level : Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Turning read-only on in manual mode sends SET TRANSACTION READ ONLY at once; turning it
        // off sends nothing.
        this.readOnly = readOnly;
        begin();
    }
}
