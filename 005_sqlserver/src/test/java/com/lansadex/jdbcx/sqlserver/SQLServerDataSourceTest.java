/*
 * Tests the javax.sql side of the driver against one shared SQLServerStandIn: plain, pooled and XA
 * connections from SQLServerDataSource, its JNDI Reference round trip, the statement pool, spy
 * logging, failover to an alternate server and the embedded lock. ds builds a fully configured
 * source for a named database, and count runs a query and returns the first column of its first
 * row. Tests that use different database names keep their tables apart on the same server.
 */
package com.lansadex.jdbcx.sqlserver;

import static org.junit.Assert.*;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.stubs.SQLServerStandIn;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.sql.*;
import javax.naming.Reference;
import javax.sql.*;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data sources, pooling, JNDI, XA, logging, failover and the embedding lock, against the stand-in. */
public class SQLServerDataSourceTest {
    private static SQLServerStandIn server;

    @BeforeClass
    public static void start() throws Exception {
        server = new SQLServerStandIn(0, "sa", "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static SQLServerDataSource ds(String db) {
        SQLServerDataSource ds = new SQLServerDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName(db);
        ds.setUser("sa");
        ds.setPassword("secret");
        return ds;
    }

    private static int count(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            assertTrue(r.next());
            return r.getInt(1);
        }
    }

    @Test
    public void dataSourceConnects() throws Exception {
        SQLServerDataSource ds = ds("dsdb");
        ds.setProgramName("tests");
        ds.setWSID("here");
        try (Connection c = ds.getConnection()) {
            assertEquals("dsdb", c.getCatalog());
            assertEquals(1, count(c, "SELECT 1"));
        }
        // With user and password cleared on the source, the credentials come only from the
        // getConnection arguments.
        ds.setUser(null);
        ds.setPassword(null);
        try (Connection c = ds.getConnection("sa", "secret")) {
            assertEquals(2, count(c, "SELECT 2"));
        }
        // A source with no properties set must fail with the driver's message 6101, read from
        // BaseExceptions so the test does not copy its text.
        SQLServerDataSource portOnly = new SQLServerDataSource();
        try {
            portOnly.getConnection();
            fail();
        } catch (SQLException e) {
            assertEquals(new BaseExceptions("SQLServer").getException(6101).getMessage(), e.getMessage());
        }
    }

    @Test
    public void pooledConnectionIsHandedBackReset() throws Exception {
        PooledConnection pc = ds("dsdb").getPooledConnection();
        final ConnectionEvent[] closed = new ConnectionEvent[1];
        pc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { closed[0] = e; }
            public void connectionErrorOccurred(ConnectionEvent e) { }
        });
        // The handle's autocommit and isolation changes must not carry over. Closing the handle
        // fires connectionClosed with the PooledConnection as source, and the next handle has
        // autocommit on and READ_COMMITTED again.
        Connection c = pc.getConnection();
        c.setAutoCommit(false);
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        c.close();
        assertSame(pc, closed[0].getSource());
        assertTrue(c.isClosed());
        c = pc.getConnection();
        assertTrue(c.getAutoCommit());
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        assertEquals(1, count(c, "SELECT 1"));
        pc.close();
    }

    @Test
    public void jndiReferenceRebuildsTheDataSource() throws Exception {
        SQLServerDataSource ds = ds("dsdb");
        ds.setSelectMethod("cursor");
        ds.setWSID("here");
        ds.setMaxPooledStatements(5);
        // Every property set here must come back through the Reference and
        // SQLServerDataSourceFactory. Changing selectMethod afterwards affects only the copy,
        // which must still connect.
        Reference ref = ds.getReference();
        SQLServerDataSource copy = (SQLServerDataSource) new SQLServerDataSourceFactory().getObjectInstance(ref, null, null, null);
        assertEquals(server.getPort(), copy.getPortNumber());
        assertEquals("dsdb", copy.getDatabaseName());
        assertEquals("cursor", copy.getSelectMethod());
        assertEquals("here", copy.getWSID());
        assertEquals(5, copy.getMaxPooledStatements());
        copy.setSelectMethod("direct");
        try (Connection c = copy.getConnection()) {
            assertEquals(1, count(c, "SELECT 1"));
        }
    }

    @Test
    public void preparedStatementsComeFromThePool() throws Exception {
        SQLServerDataSource ds = ds("dsdb");
        ds.setMaxPooledStatements(2);
        try (Connection c = ds.getConnection()) {
            // With two statements pooled, closing p returns it to the pool. Preparing the same SQL
            // again gives back that statement with maxRows 3 still set, while different SQL gets a
            // new one with the default 0.
            PreparedStatement p = c.prepareStatement("SELECT 1");
            p.setMaxRows(3);
            p.close();
            assertEquals(3, c.prepareStatement("SELECT 1").getMaxRows());
            assertEquals(0, c.prepareStatement("SELECT 2").getMaxRows());
        }
    }

    /**
     * Each call makes a new Xid object, so the resource must match branches by format, global id
     * and qualifier, not by identity; n only changes the first global-id byte.
     */
    private static Xid xid(final int n) {
        return new Xid() {
            public int getFormatId() { return 7; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) n, 1 }; }
            public byte[] getBranchQualifier() { return new byte[] { 2 }; }
        };
    }

    @Test
    public void xaBranchesCommitOrRollBackAsOne() throws Exception {
        SQLServerDataSource ds = ds("xadb");
        XAConnection xc = ds.getXAConnection(), xc2 = ds.getXAConnection();
        XAResource r = xc.getXAResource(), r2 = xc2.getXAResource();
        Connection c = xc.getConnection();
        Statement s = c.createStatement();
        s.execute("CREATE TABLE xa (x INT)");
        // Four branches run one after another on the same connection, each inserting i and 10 * i;
        // none is committed yet.
        for (int i = 1; i <= 4; i++) {
            r.start(xid(i), XAResource.TMNOFLAGS);
            s.executeUpdate("INSERT INTO xa VALUES (" + i + ")");
            s.executeUpdate("INSERT INTO xa VALUES (" + 10 * i + ")");
            r.end(xid(i), XAResource.TMSUCCESS);
        }
        assertEquals(XAResource.XA_OK, r.prepare(xid(1)));
        assertEquals(XAResource.XA_OK, r.prepare(xid(2)));
        // This query runs outside any branch and sees no rows, because branches 1 and 2 are only
        // prepared and 3 and 4 only ended.
        assertEquals(0, count(c, "SELECT COUNT(*) FROM xa"));
        // A recovery scan from the second resource reports both prepared branches on TMSTARTRSCAN;
        // the following TMNOFLAGS and TMENDRSCAN calls have nothing left to return.
        Xid[] prepared = r2.recover(XAResource.TMSTARTRSCAN);
        assertEquals(0, r2.recover(XAResource.TMNOFLAGS).length);
        assertEquals(0, r2.recover(XAResource.TMENDRSCAN).length);
        assertEquals(2, prepared.length);
        // The first global-id bytes are 1 and 2 in either order, so their sum of 3 checks both
        // without assuming an order.
        assertEquals(3, prepared[0].getGlobalTransactionId()[0] + prepared[1].getGlobalTransactionId()[0]);
        assertArrayEquals(new byte[] { 2 }, prepared[0].getBranchQualifier());
        assertTrue(r.isSameRM(r2));
        assertFalse(r.isSameRM(ds("otherdb").getXAConnection().getXAResource()));
        // A prepared branch can be committed from the other resource of the same RM. xid(3) was
        // never prepared, so it takes the one-phase path.
        r2.commit(xid(1), false);
        r.rollback(xid(2));
        r.commit(xid(3), true);
        r.rollback(xid(4));
        assertEquals(0, r.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
        // Only branches 1 and 3 survive: 1 + 10 + 3 + 30 = 44.
        assertEquals(44, count(c, "SELECT SUM(x) FROM xa"));
        assertTrue(r.setTransactionTimeout(30));
        assertEquals(30, r.getTransactionTimeout());
        xc.close();
        xc2.close();
    }

    @Test
    public void logWriterGetsTheJdbcCalls() throws Exception {
        SQLServerDataSource ds = ds("dsdb");
        StringWriter log = new StringWriter();
        // Spy attributes name a log file, but setLogWriter sends the trace to the StringWriter,
        // which must then show both the DataSource and Statement calls.
        ds.setSpyAttributes("(log=(file)unused.log)");
        ds.setLogWriter(new PrintWriter(log));
        try (Connection c = ds.getConnection()) {
            count(c, "SELECT 1");
        }
        assertTrue(log.toString().contains("DataSource.getConnection()"));
        assertTrue(log.toString().contains("Statement.executeQuery(SELECT 1)"));
    }

    @Test
    public void alternateServerTakesOverWhenThePrimaryIsDown() throws Exception {
        SQLServerDataSource ds = ds("dsdb");
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the primary connect fails and the alternate server has to answer.
        try (ServerSocket free = new ServerSocket(0)) {
            ds.setPortNumber(free.getLocalPort());
        }
        ds.setAlternateServers("(localhost:" + server.getPort() + ")");
        ds.setConnectionRetryCount(1);
        ds.setConnectionRetryDelay(0);
        ds.setLoadBalancing(true);
        try (Connection c = ds.getConnection()) {
            assertEquals(1, count(c, "SELECT 1"));
        }
    }

    @Test
    public void embeddedConnectionRefusesStatements() throws Exception {
        SQLServerDataSource ds = ds("dsdb");
        // With embedded set the connection is locked: unlock rejects an arbitrary key, and each of
        // the three statement factories, tried in turn by i, must fail with message 6050.
        ds.setEmbedded(true);
        String locked = new BaseExceptions("SQLServer").getException(6050).getMessage();
        try (Connection c = ds.getConnection()) {
            assertFalse(((BaseConnection) c).unlock("any key"));
            for (int i = 0; i < 3; i++)
                try {
                    if (i == 0)
                        c.createStatement();
                    else if (i == 1)
                        c.prepareStatement("SELECT 1");
                    else
                        c.prepareCall("--!ddtc!\n{call ddtc(?)}");
                    fail();
                } catch (SQLException e) {
                    assertEquals(locked, e.getMessage());
                }
        }
    }
}
