/*
 * Tests the prepared-statement pool through prepareStatement on a connection wired by hand:
 * do-nothing driver classes replace the server layer, and setUp sets exceptions, warnings, the
 * impl connection and a pool of size 2. Closing a handle returns its underlying statement to the
 * pool, and a later prepare with the same SQL, kind, result set type and concurrency gets it back
 * with its parameters cleared. When more statements are returned than the pool holds, the least
 * recently returned one is really closed.
 */
package com.lansadex.jdbc.base;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.Before;
import org.junit.Test;

/** Statement pool rules through BaseConnection.prepareStatement, over a driver that does nothing. */
public class BaseStatementPoolTest {
  static class Impl extends BaseImplStatement {
    /**
     * Set by close so a test can see whether the pool really closed the driver statement.
     */
    boolean closed;
    public int getRequiredSQLProcessing(String sql) { return 0; }
    public void execute() {}
    public int getNextResultType() { return 1; }
    public BaseImplResultSet getNextResultSet() { return null; }
    public int getNextRowsAffectedCount() { return 0; }
    public BaseColumns describeColumns(BaseColumns c) { return c; }
    public void close() { closed = true; }
  }

  static class ImplConn extends BaseImplConnection {
    public BaseImplStatement createImplStatement(int t, int c) { return new Impl(); }
    public void open() {}
    public void close() {}
    public void reset() {}
    public void prepareForXA() {}
    public void startManualTransactionMode() {}
    public void stopManualTransactionMode() {}
    public void commitTransaction() {}
    public void rollbackTransaction() {}
    public void rollbackTransaction(String s) {}
    public void setSavepoint(String s) {}
    public void implicitReleaseSavepoint(String s) {}
    public void releaseSavepoint(String s) {}
    public String getCatalog() { return null; }
    public void setCatalog(String s) {}
    public int getTransactionIsolation() { return 0; }
    public void setTransactionIsolation(int l) {}
    public void setReadOnly(boolean r) {}
  }

  static class Conn extends BaseConnection {
    protected void getImplPropertyInfo(BaseDriverPropertyInfos i) {}
    /**
     * Returns null because setUp assigns implConnection directly.
     */
    protected BaseImplConnection createImplConnection(BaseConnectionProperties p) { return null; }
    public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties p) { return null; }
  }

  Conn conn = new Conn();

  @Before
  public void setUp() throws SQLException {
    conn.exceptions = new BaseExceptions("Test");
    conn.warnings = new BaseWarnings(conn.exceptions.getMessages());
    conn.implConnection = new ImplConn();
    // Capacity 2, so a third returned statement evicts one.
    conn.statementPool = new BaseStatementPool(2);
  }

  /**
   * Pooled handles wrap the real statement, and comparing the wrapped objects shows whether the
   * pool reused one.
   */
  static BasePreparedStatement real(PreparedStatement p) {
    return ((BasePreparedStatementPoolable) p).statement;
  }

  @Test
  public void closeReturnsStatementForSameKey() throws SQLException {
    PreparedStatement p1 = conn.prepareStatement("select ? from t");
    BasePreparedStatement s = real(p1);
    p1.setInt(1, 5);
    p1.close();
    // A closed handle rejects use even though its statement lives on in the pool.
    try {
      p1.setInt(1, 6);
      fail("closed handle used");
    } catch (SQLException expected) {
    }
    PreparedStatement p2 = conn.prepareStatement("select ? from t");
    assertSame(s, real(p2));
    assertFalse(s.isClosed());
    // The parameter type is back to 0 although p1 set an int, so the reused statement's parameters
    // were cleared.
    assertEquals(0, s.parameters.getInput(1).getType()); // parameters were cleared
    p2.close();
    // a call, other SQL, type or concurrency never match
    assertNotSame(s, real(conn.prepareCall("select ? from t")));
    assertNotSame(s, real(conn.prepareStatement("select ? from u")));
    assertNotSame(s, real(conn.prepareStatement("select ? from t", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)));
    assertNotSame(s, real(conn.prepareStatement("select ? from t", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)));
  }

  @Test
  public void leastRecentlyReturnedIsEvicted() throws SQLException {
    PreparedStatement a = conn.prepareStatement("a"), b = conn.prepareStatement("b"), c = conn.prepareStatement("c");
    BasePreparedStatement ra = real(a), rb = real(b), rc = real(c);
    // Closed in the order a, b, c; with room for two, a, returned first, is evicted and its driver
    // statement closed.
    a.close();
    b.close();
    c.close();
    assertTrue(ra.isClosed());
    assertTrue(((Impl) ra.implStatement).closed);
    // a is prepared anew while b and c come back from the pool.
    assertNotSame(ra, real(conn.prepareStatement("a")));
    assertSame(rb, real(conn.prepareStatement("b")));
    assertSame(rc, real(conn.prepareStatement("c")));
  }
}
