/*
 * Checks that BaseExceptions builds SQLExceptions from both message bundles with the driver
 * prefix, argument substitution, SQL state and vendor code, and that BaseWarnings chains warnings
 * in the order they were added.
 */
package com.lansadex.jdbc.base;

import static org.junit.Assert.*;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import org.junit.Test;

public class BaseExceptionsTest {
  private static final String P = "[lansadex][Test JDBC Driver]";

  private void check(SQLException e, String text, String state, int code) {
    assertEquals(text, e.getMessage());
    assertEquals(state, e.getSQLState());
    assertEquals(code, e.getErrorCode());
  }

  @Test
  public void messagesFromBothBundles() throws SQLException {
    BaseExceptions ex = new BaseExceptions("Test");
    check(ex.getException(6003, new String[] { "X.y" }), P + "X.y is not supported.", "HYC00", 0);
    check(ex.getException(6009), P + "The connection is closed.", "08003", 0);
    check(ex.getException(6010, "07009"), P + "Invalid parameter or column index.", "07009", 0);
    check(ex.getException(7000, new String[] { "it's" }), P + "Driver message it's.", "S1000", 0);
    // A number without a message gives an internal error text with state HY000 instead of failing.
    check(ex.getException(5999), P + "(Internal Error) Message 5999 not found.", "HY000", 0);
    // Server messages keep their own state and code and get the root name in brackets after the
    // prefix.
    check(ex.getException("Invalid object name 'T'.", "42S02", 208), P + "[Test]Invalid object name 'T'.", "42S02", 208);
    assertEquals("08S01", ex.getException(new IOException("reset")).getSQLState());
    SQLException cause = ex.getException(6009);
    // Wrapping puts the original exception at the head of the new exception's next-exception
    // chain.
    assertSame(cause, ex.getException(cause, 6096).getNextException());
  }

  @Test
  public void warningsChain() throws SQLException {
    BaseWarnings w = new BaseWarnings(new BaseExceptions("Test").getMessages());
    // The warning without arguments gets state 01000 and code 0, while the second carries its own
    // state and code.
    w.add(6100);
    w.add(6001, new String[] { "down" }, "08001", 17);
    SQLWarning first = w.get();
    check(first, P + "The value was changed when it was set.", "01000", 0);
    check(first.getNextWarning(), P + "An earlier connection attempt failed: down", "08001", 17);
    // clear empties the chain so get returns null.
    w.clear();
    assertNull(w.get());
  }
}
