package com.lansadex.jdbcx.oracle;

import static org.junit.Assert.*;

import com.lansadex.stubs.OracleStandIn;
import java.sql.*;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OracleDataSourceTest {
    /**
     * Shared by every test; start() must run before any ds(server) call.
     */
    private static OracleStandIn server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed here, and ds() reads the real port back through getPort().
        server = new OracleStandIn(0, "ORCL", "scott", "tiger");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static OracleDataSource ds(OracleStandIn on) {
        OracleDataSource ds = new OracleDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(on.getPort());
        ds.setSID("ORCL");
        ds.setUser("scott");
        ds.setPassword("tiger");
        return ds;
    }

    private static Xid xid(int n) throws XAException {
        // Format id 7, global id {n, 1}, branch qualifier {2}. For example, xid(7) gives global id
        // {7, 1}, which the recover test matches byte for byte.
        return new OracleXid(7, new byte[] {(byte) n, 1}, new byte[] {2});
    }

    private static int count(Statement s, String table) throws SQLException {
        // COUNT(*) yields a single row, so next() is needed to position on it before getInt(1).
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table);
        rs.next();
        return rs.getInt(1);
    }

    /** A connection with an XA resource and a table of its own. */
    private static Object[] xa(String table) throws Exception {
        // The XAConnection stays open for the rest of the test, because the returned statement and
        // resource depend on it.
        XAConnection xc = ds(server).getXAConnection();
        Statement s = xc.getConnection().createStatement();
        s.execute("CREATE TABLE " + table + " (X NUMBER)");
        // Callers cast x[0] to XAResource and x[1] to Statement; both come from the same physical
        // connection, so statements run inside the branch started on the resource.
        return new Object[] {xc.getXAResource(), s};
    }

    /** start, two inserts, end */
    private static void work(XAResource r, Statement s, Xid xid, String table) throws Exception {
        r.start(xid, XAResource.TMNOFLAGS);
        s.executeUpdate("INSERT INTO " + table + " VALUES (1)");
        s.executeUpdate("INSERT INTO " + table + " VALUES (2)");
        r.end(xid, XAResource.TMSUCCESS);
    }

    @Test
    public void connectsPlainPooledAndXA() throws Exception {
        OracleDataSource ds = ds(server);
        try (Connection c = ds.getConnection()) {
            // DUAL holds one row, so 1 proves the connection works.
            assertEquals(1, count(c.createStatement(), "DUAL"));
        }
        // Clearing the SID makes the service name the only database identifier for the following
        // connections.
        ds.setSID(null);
        ds.setServiceName("ORCL");
        PooledConnection pc = ds.getPooledConnection("scott", "tiger");
        final ConnectionEvent[] closed = new ConnectionEvent[1];
        pc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { closed[0] = e; }
            public void connectionErrorOccurred(ConnectionEvent e) { }
        });
        Connection c = pc.getConnection();
        c.setReadOnly(true);
        c.setAutoCommit(false);
        assertEquals(1, count(c.createStatement(), "DUAL"));
        // The read-only, auto-commit and isolation settings changed here are checked after close
        // to confirm the pool resets them.
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        c.close();
        // Closing the logical handle must notify listeners, with the pooled connection as the
        // event source.
        assertSame(pc, closed[0].getSource());
        c = pc.getConnection();
        // The next handle from the same pooled connection must come back with auto-commit on, not
        // read-only, and READ_COMMITTED.
        assertTrue(c.getAutoCommit());
        assertFalse(c.isReadOnly());
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        assertEquals(1, count(c.createStatement(), "DUAL"));
        pc.close();
        XAConnection xc = ds.getXAConnection();
        assertEquals(1, count(xc.getConnection().createStatement(), "DUAL"));
        xc.close();
    }

    @Test
    public void referenceRebuildsTheDataSource() throws Exception {
        OracleDataSource ds = ds(server);
        ds.setRefCursorSupport(false);
        ds.setCatalogOptions(0);
        // Non-default properties set above must survive the round trip through getReference() and
        // the factory.
        OracleDataSource d2 = (OracleDataSource) new OracleDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
        assertEquals("ORCL", d2.getSID());
        assertFalse(d2.getRefCursorSupport());
        assertEquals(0, d2.getCatalogOptions());
        d2.getConnection().close();
    }

    @Test
    public void twoPhaseCommitMakesTheWorkVisibleAsOne() throws Exception {
        Object[] x = xa("XA1");
        XAResource r = (XAResource) x[0];
        Statement s = (Statement) x[1];
        work(r, s, xid(1), "XA1");
        // After end() the statement runs outside the branch, so uncommitted rows are not visible
        // yet.
        assertEquals(0, count(s, "XA1"));
        assertEquals(XAResource.XA_OK, r.prepare(xid(1)));
        assertEquals(0, count(s, "XA1"));
        r.commit(xid(1), false);
        assertEquals(2, count(s, "XA1"));
        // A branch that does no work prepares as XA_RDONLY and needs no commit.
        r.start(xid(2), XAResource.TMNOFLAGS);
        r.end(xid(2), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_RDONLY, r.prepare(xid(2)));
    }

    @Test
    public void onePhaseCommit() throws Exception {
        Object[] x = xa("XA2");
        work((XAResource) x[0], (Statement) x[1], xid(3), "XA2");
        ((XAResource) x[0]).commit(xid(3), true);
        // onePhase true commits without a prior prepare.
        assertEquals(2, count((Statement) x[1], "XA2"));
    }

    @Test
    public void rollbackUndoesTheWorkBeforeAndAfterPrepare() throws Exception {
        Object[] x = xa("XA3");
        XAResource r = (XAResource) x[0];
        Statement s = (Statement) x[1];
        work(r, s, xid(4), "XA3");
        // Rollback is tested once before prepare and once after; both must leave the table empty.
        r.rollback(xid(4));
        work(r, s, xid(5), "XA3");
        r.prepare(xid(5));
        r.rollback(xid(5));
        assertEquals(0, count(s, "XA3"));
    }

    @Test
    public void forgetOfABranchNotHeuristicallyCompletedIsNota() throws Exception {
        // xid(6) was never started, so forget must fail with XAER_NOTA.
        try {
            ((XAResource) xa("XA4")[0]).forget(xid(6));
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
    }

    @Test
    public void recoverListsPreparedBranchesToAnotherConnection() throws Exception {
        Object[] x = xa("XA5");
        work((XAResource) x[0], (Statement) x[1], xid(7), "XA5");
        ((XAResource) x[0]).prepare(xid(7));
        // A second connection must see the branch prepared on the first one.
        XAResource r2 = ds(server).getXAConnection().getXAResource();
        Xid found = null;
        // Both scan flags together return the whole list in one call, filtered by the first global
        // id byte that xid(7) sets.
        for (Xid xid : r2.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
            if (xid.getGlobalTransactionId()[0] == 7)
                found = xid;
        assertEquals(7, found.getFormatId());
        assertArrayEquals(new byte[] {7, 1}, found.getGlobalTransactionId());
        assertArrayEquals(new byte[] {2}, found.getBranchQualifier());
        // A branch prepared on one resource can be committed through another.
        r2.commit(found, false);
        assertEquals(2, count((Statement) x[1], "XA5"));
    }

    @Test
    public void sameResourceManagerIsTheSameServer() throws Exception {
        // The second server has identical settings, so isSameRM must tell servers apart by more
        // than SID and user.
        OracleStandIn other = new OracleStandIn(0, "ORCL", "scott", "tiger");
        try {
            XAResource r = ds(server).getXAConnection().getXAResource();
            assertTrue(r.isSameRM(ds(server).getXAConnection().getXAResource()));
            assertFalse(r.isSameRM(ds(other).getXAConnection().getXAResource()));
        } finally {
            other.close();
        }
    }

    @Test
    public void idleBranchRollsBackAfterTheTransactionTimeout() throws Exception {
        Object[] x = xa("XA6");
        XAResource r = (XAResource) x[0];
        // true confirms the resource accepted a one-second timeout.
        assertTrue(r.setTransactionTimeout(1));
        work(r, (Statement) x[1], xid(8), "XA6");
        // Sleeping 1200 ms exceeds the 1 s timeout, so the ended branch is rolled back: prepare
        // reports XA_RBTIMEOUT and no rows remain.
        Thread.sleep(1200);
        try {
            r.prepare(xid(8));
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XA_RBTIMEOUT, e.errorCode);
        }
        assertEquals(0, count((Statement) x[1], "XA6"));
    }
}
