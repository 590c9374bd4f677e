/*
 * Hands a caller one checkout of a pooled prepared statement. Every JDBC call goes through
 * openStatement, which passes it on to the pooled statement while this handle is open and fails
 * with message 6130 after it is closed. close marks the handle closed and gives the statement back
 * to the pool instead of closing it. The handle and the pool never close the statement themselves,
 * so the statement outlives each handle.
 */
package com.lansadex.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;

/**
 * The handle BaseStatementPool hands out for a pooled prepared statement: every call goes to the
 * statement, and close() gives the statement back to the pool instead of closing it.
 */
public class BasePreparedStatementPoolable implements PreparedStatement {
  /**
   * The pooled statement that does all the work; this handle never closes it.
   */
  final BasePreparedStatement statement;
  /**
   * Receives the statement back when close is called.
   */
  final BaseStatementPool pool;
  /**
   * Per-handle flag. Once set it is never cleared, so a handle serves one checkout only.
   */
  boolean closed;

  /**
   * A handle starts open. The statement is taken as given, with no reset of its parameters or
   * settings.
   */
  public BasePreparedStatementPoolable(BasePreparedStatement statement, BaseStatementPool pool) {
    this.statement = statement;
    this.pool = pool;
  }

  BasePreparedStatement openStatement() throws SQLException {
    // Every delegating method runs this check first, so any call after close fails with message
    // 6130 instead of reaching a statement that may already serve another handle.
    if (closed)
      throw statement.exceptions.getException(6130);
    return statement;
  }

  public void close() throws SQLException {
    if (!closed) {
      // The flag is set before the statement goes back, so a second close does nothing and never
      // returns the statement to the pool twice, even if putPreparedStatement throws.
      closed = true;
      pool.putPreparedStatement(statement);
    }
  }

  public boolean isClosed() throws SQLException {
    // Also true when the statement itself was closed while this handle is still open.
    return closed || statement.isClosed();
  }

  /**
   * The Statement methods that take SQL text are passed on unchanged; what they do on a prepared
   * statement is up to BasePreparedStatement.
   */
  public boolean execute(String n, String[] b) throws SQLException { return openStatement().execute(n, b); }
  public boolean execute(String n) throws SQLException { return openStatement().execute(n); }
  public boolean execute(String n, int b) throws SQLException { return openStatement().execute(n, b); }
  public boolean execute(String n, int[] b) throws SQLException { return openStatement().execute(n, b); }
  /**
   * cancel also goes through openStatement, so after close it throws 6130 instead of cancelling.
   */
  public void cancel() throws SQLException { openStatement().cancel(); }
  public ResultSet executeQuery(String n) throws SQLException { return openStatement().executeQuery(n); }
  public int executeUpdate(String n, String[] b) throws SQLException { return openStatement().executeUpdate(n, b); }
  public int executeUpdate(String n, int b) throws SQLException { return openStatement().executeUpdate(n, b); }
  public int executeUpdate(String n) throws SQLException { return openStatement().executeUpdate(n); }
  public int executeUpdate(String n, int[] b) throws SQLException { return openStatement().executeUpdate(n, b); }
  public int getMaxFieldSize() throws SQLException { return openStatement().getMaxFieldSize(); }
  /**
   * Settings like this are made on the pooled statement itself, not on the handle, so they stay on
   * the statement after it goes back to the pool.
   */
  public void setMaxFieldSize(int i) throws SQLException { openStatement().setMaxFieldSize(i); }
  public int getMaxRows() throws SQLException { return openStatement().getMaxRows(); }
  public void setMaxRows(int i) throws SQLException { openStatement().setMaxRows(i); }
  public void setEscapeProcessing(boolean a) throws SQLException { openStatement().setEscapeProcessing(a); }
  public int getQueryTimeout() throws SQLException { return openStatement().getQueryTimeout(); }
  public void setQueryTimeout(int i) throws SQLException { openStatement().setQueryTimeout(i); }
  public SQLWarning getWarnings() throws SQLException { return openStatement().getWarnings(); }
  public void clearWarnings() throws SQLException { openStatement().clearWarnings(); }
  public void setCursorName(String n) throws SQLException { openStatement().setCursorName(n); }
  /**
   * The result set comes straight from the statement; this handle does not track or close it.
   */
  public ResultSet getResultSet() throws SQLException { return openStatement().getResultSet(); }
  public int getUpdateCount() throws SQLException { return openStatement().getUpdateCount(); }
  public boolean getMoreResults(int i) throws SQLException { return openStatement().getMoreResults(i); }
  public boolean getMoreResults() throws SQLException { return openStatement().getMoreResults(); }
  public void setFetchDirection(int i) throws SQLException { openStatement().setFetchDirection(i); }
  public int getFetchDirection() throws SQLException { return openStatement().getFetchDirection(); }
  public void setFetchSize(int i) throws SQLException { openStatement().setFetchSize(i); }
  public int getFetchSize() throws SQLException { return openStatement().getFetchSize(); }
  public int getResultSetConcurrency() throws SQLException { return openStatement().getResultSetConcurrency(); }
  public int getResultSetType() throws SQLException { return openStatement().getResultSetType(); }
  public void addBatch(String n) throws SQLException { openStatement().addBatch(n); }
  public void clearBatch() throws SQLException { openStatement().clearBatch(); }
  public int[] executeBatch() throws SQLException { return openStatement().executeBatch(); }
  /**
   * Returns the statement's connection as the statement reports it, not a wrapper tied to this
   * handle.
   */
  public Connection getConnection() throws SQLException { return openStatement().getConnection(); }
  public ResultSet getGeneratedKeys() throws SQLException { return openStatement().getGeneratedKeys(); }
  public int getResultSetHoldability() throws SQLException { return openStatement().getResultSetHoldability(); }
  /**
   * The poolable flag goes to the statement. This handle's close returns the statement to the pool
   * whatever the flag says.
   */
  public void setPoolable(boolean a) throws SQLException { openStatement().setPoolable(a); }
  public boolean isPoolable() throws SQLException { return openStatement().isPoolable(); }
  /**
   * If the statement later closes itself on completion, isClosed here reports true through
   * statement.isClosed, while the closed flag stays false.
   */
  public void closeOnCompletion() throws SQLException { openStatement().closeOnCompletion(); }
  public boolean isCloseOnCompletion() throws SQLException { return openStatement().isCloseOnCompletion(); }
  /**
   * From here on come the PreparedStatement methods. They act on the parameters and SQL already
   * held by the pooled statement.
   */
  public boolean execute() throws SQLException { return openStatement().execute(); }
  /**
   * Parameter indexes are 1-based as in JDBC and are checked by the statement, not by this handle.
   */
  public void setBoolean(int i, boolean b) throws SQLException { openStatement().setBoolean(i, b); }
  public void setByte(int i, byte b) throws SQLException { openStatement().setByte(i, b); }
  public void setShort(int i, short b) throws SQLException { openStatement().setShort(i, b); }
  public void setInt(int i, int b) throws SQLException { openStatement().setInt(i, b); }
  public void setLong(int i, long b) throws SQLException { openStatement().setLong(i, b); }
  public void setFloat(int i, float b) throws SQLException { openStatement().setFloat(i, b); }
  public void setDouble(int i, double b) throws SQLException { openStatement().setDouble(i, b); }
  public void setURL(int i, URL b) throws SQLException { openStatement().setURL(i, b); }
  public void setArray(int i, Array b) throws SQLException { openStatement().setArray(i, b); }
  public void setTime(int i, Time b) throws SQLException { openStatement().setTime(i, b); }
  public void setTime(int i, Time b, Calendar c) throws SQLException { openStatement().setTime(i, b, c); }
  public void setDate(int i, Date b) throws SQLException { openStatement().setDate(i, b); }
  public void setDate(int i, Date b, Calendar c) throws SQLException { openStatement().setDate(i, b, c); }
  public ResultSet executeQuery() throws SQLException { return openStatement().executeQuery(); }
  public int executeUpdate() throws SQLException { return openStatement().executeUpdate(); }
  /**
   * Adds the statement's current parameter values as one batch entry.
   */
  public void addBatch() throws SQLException { openStatement().addBatch(); }
  public ResultSetMetaData getMetaData() throws SQLException { return openStatement().getMetaData(); }
  public void setNull(int i, int b, String c) throws SQLException { openStatement().setNull(i, b, c); }
  public void setNull(int i, int b) throws SQLException { openStatement().setNull(i, b); }
  public void setBigDecimal(int i, BigDecimal b) throws SQLException { openStatement().setBigDecimal(i, b); }
  public void setString(int i, String b) throws SQLException { openStatement().setString(i, b); }
  public void setBytes(int i, byte[] b) throws SQLException { openStatement().setBytes(i, b); }
  public void setTimestamp(int i, Timestamp b, Calendar c) throws SQLException { openStatement().setTimestamp(i, b, c); }
  public void setTimestamp(int i, Timestamp b) throws SQLException { openStatement().setTimestamp(i, b); }
  public void setAsciiStream(int i, InputStream b) throws SQLException { openStatement().setAsciiStream(i, b); }
  public void setAsciiStream(int i, InputStream b, int c) throws SQLException { openStatement().setAsciiStream(i, b, c); }
  public void setAsciiStream(int i, InputStream b, long c) throws SQLException { openStatement().setAsciiStream(i, b, c); }
  /**
   * setUnicodeStream is deprecated in JDBC but is still passed on here.
   */
  public void setUnicodeStream(int i, InputStream b, int c) throws SQLException { openStatement().setUnicodeStream(i, b, c); }
  public void setBinaryStream(int i, InputStream b) throws SQLException { openStatement().setBinaryStream(i, b); }
  public void setBinaryStream(int i, InputStream b, int c) throws SQLException { openStatement().setBinaryStream(i, b, c); }
  public void setBinaryStream(int i, InputStream b, long c) throws SQLException { openStatement().setBinaryStream(i, b, c); }
  /**
   * Clears the parameters on the pooled statement itself; this handle keeps no copy.
   */
  public void clearParameters() throws SQLException { openStatement().clearParameters(); }
  public void setObject(int i, Object b) throws SQLException { openStatement().setObject(i, b); }
  public void setObject(int i, Object b, int c, int d) throws SQLException { openStatement().setObject(i, b, c, d); }
  public void setObject(int i, Object b, int c) throws SQLException { openStatement().setObject(i, b, c); }
  public void setCharacterStream(int i, Reader b, long c) throws SQLException { openStatement().setCharacterStream(i, b, c); }
  public void setCharacterStream(int i, Reader b, int c) throws SQLException { openStatement().setCharacterStream(i, b, c); }
  public void setCharacterStream(int i, Reader b) throws SQLException { openStatement().setCharacterStream(i, b); }
  public void setRef(int i, Ref b) throws SQLException { openStatement().setRef(i, b); }
  public void setBlob(int i, InputStream b) throws SQLException { openStatement().setBlob(i, b); }
  public void setBlob(int i, Blob b) throws SQLException { openStatement().setBlob(i, b); }
  public void setBlob(int i, InputStream b, long c) throws SQLException { openStatement().setBlob(i, b, c); }
  public void setClob(int i, Reader b) throws SQLException { openStatement().setClob(i, b); }
  public void setClob(int i, Reader b, long c) throws SQLException { openStatement().setClob(i, b, c); }
  public void setClob(int i, Clob b) throws SQLException { openStatement().setClob(i, b); }
  /**
   * Parameter metadata describes the pooled statement's SQL.
   */
  public ParameterMetaData getParameterMetaData() throws SQLException { return openStatement().getParameterMetaData(); }
  public void setRowId(int i, RowId b) throws SQLException { openStatement().setRowId(i, b); }
  public void setNString(int i, String b) throws SQLException { openStatement().setNString(i, b); }
  public void setNCharacterStream(int i, Reader b, long c) throws SQLException { openStatement().setNCharacterStream(i, b, c); }
  public void setNCharacterStream(int i, Reader b) throws SQLException { openStatement().setNCharacterStream(i, b); }
  public void setNClob(int i, NClob b) throws SQLException { openStatement().setNClob(i, b); }
  public void setNClob(int i, Reader b, long c) throws SQLException { openStatement().setNClob(i, b, c); }
  public void setNClob(int i, Reader b) throws SQLException { openStatement().setNClob(i, b); }
  public void setSQLXML(int i, SQLXML b) throws SQLException { openStatement().setSQLXML(i, b); }
  /**
   * unwrap and isWrapperFor answer for the pooled statement rather than for this handle.
   */
  public <T> T unwrap(Class<T> a) throws SQLException { return openStatement().unwrap(a); }
  public boolean isWrapperFor(Class<?> a) throws SQLException { return openStatement().isWrapperFor(a); }
}
