package com.lansadex.jdbc.base;

import com.lansadex.util.UtilException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the SQLExceptions of one driver from message numbers (texts from BaseMessages). Every
 * exception carries an SQLState: the given one, else the bundle's "<n>.state", else HY000.
 */
public class BaseExceptions {
  private BaseMessages messages;

  public BaseExceptions(String driverName) throws SQLException {
    messages = new BaseMessages(driverName);
  }

  public BaseMessages getMessages() {
    return messages;
  }

  public SQLException getException(int code) {
    return getException(code, null, null, 0);
  }

  public SQLException getException(int code, String sqlState) {
    return getException(code, null, sqlState, 0);
  }

  public SQLException getException(int code, String[] args) {
    return getException(code, args, null, 0);
  }

  public SQLException getException(int code, String[] args, String sqlState, int vendorCode) {
    // An explicit sqlState wins, then the bundle's state for the code, then HY000.
    return new SQLException(messages.getMessage(code, args, false), sqlState != null ? sqlState : getSQLState(code, "HY000"), vendorCode);
  }

  /** The original exception is chained to the one reported. */
  public SQLException getException(SQLException chained, int code) {
    return getException(chained, 0, code, null);
  }

  public SQLException getException(SQLException chained, int vendorCode, int code, String[] args) {
    // The new exception is the head; the original is reached through getNextException.
    SQLException se = getException(code, args, null, vendorCode);
    se.setNextException(chained);
    return se;
  }

  /** An error reported by the database server: its own text, state and number. */
  public SQLException getException(String reason, String sqlState, int vendorCode) {
    // The server's state and vendor code pass through unchanged, even a null state.
    return new SQLException(messages.formatMessage(reason, null, true), sqlState, vendorCode);
  }

  /** UtilException gives its message number (detail as {0}), IOException 1001; others keep their text. */
  public SQLException getException(Exception e) {
    if (e instanceof SQLException)
      return (SQLException) e;
    SQLException se;
    if (e instanceof UtilException)
      se = getException(((UtilException) e).getErrorCode(), e.getMessage() == null ? null : new String[] { e.getMessage() });
    else if (e instanceof IOException)
      se = getException(1001);
    else
      se = new SQLException(messages.formatMessage(e.toString(), null, false), "HY000");
    // Safe to call once here, because the exception built above has no cause yet; keeps the
    // original stack trace reachable.
    se.initCause(e);
    return se;
  }

  String getSQLState(int code, String dflt) {
    // The driver's own bundle is asked first; impl is null when the driver has none, so only the
    // base bundle is used then.
    BaseLocalMessages impl = messages.getImplLocalMessages();
    String state = impl == null ? null : impl.getSQLState(code);
    if (state == null)
      state = messages.getBaseLocalMessages().getSQLState(code);
    return state != null ? state : dflt;
  }
}
