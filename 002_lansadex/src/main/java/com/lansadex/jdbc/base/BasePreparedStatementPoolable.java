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
  final BasePreparedStatement statement;
  final BaseStatementPool pool;
  boolean closed;

  public BasePreparedStatementPoolable(BasePreparedStatement statement, BaseStatementPool pool) {
    this.statement = statement;
    this.pool = pool;
  }

  BasePreparedStatement s() throws SQLException {
    if (closed)
      throw statement.exceptions.getException(6130);
    return statement;
  }

  public void close() throws SQLException {
    if (!closed) {
      closed = true;
      pool.putPreparedStatement(statement);
    }
  }

  public boolean isClosed() throws SQLException {
    return closed || statement.isClosed();
  }

  public boolean execute(String n, String[] b) throws SQLException { return s().execute(n, b); }
  public boolean execute(String n) throws SQLException { return s().execute(n); }
  public boolean execute(String n, int b) throws SQLException { return s().execute(n, b); }
  public boolean execute(String n, int[] b) throws SQLException { return s().execute(n, b); }
  public void cancel() throws SQLException { s().cancel(); }
  public ResultSet executeQuery(String n) throws SQLException { return s().executeQuery(n); }
  public int executeUpdate(String n, String[] b) throws SQLException { return s().executeUpdate(n, b); }
  public int executeUpdate(String n, int b) throws SQLException { return s().executeUpdate(n, b); }
  public int executeUpdate(String n) throws SQLException { return s().executeUpdate(n); }
  public int executeUpdate(String n, int[] b) throws SQLException { return s().executeUpdate(n, b); }
  public int getMaxFieldSize() throws SQLException { return s().getMaxFieldSize(); }
  public void setMaxFieldSize(int i) throws SQLException { s().setMaxFieldSize(i); }
  public int getMaxRows() throws SQLException { return s().getMaxRows(); }
  public void setMaxRows(int i) throws SQLException { s().setMaxRows(i); }
  public void setEscapeProcessing(boolean a) throws SQLException { s().setEscapeProcessing(a); }
  public int getQueryTimeout() throws SQLException { return s().getQueryTimeout(); }
  public void setQueryTimeout(int i) throws SQLException { s().setQueryTimeout(i); }
  public SQLWarning getWarnings() throws SQLException { return s().getWarnings(); }
  public void clearWarnings() throws SQLException { s().clearWarnings(); }
  public void setCursorName(String n) throws SQLException { s().setCursorName(n); }
  public ResultSet getResultSet() throws SQLException { return s().getResultSet(); }
  public int getUpdateCount() throws SQLException { return s().getUpdateCount(); }
  public boolean getMoreResults(int i) throws SQLException { return s().getMoreResults(i); }
  public boolean getMoreResults() throws SQLException { return s().getMoreResults(); }
  public void setFetchDirection(int i) throws SQLException { s().setFetchDirection(i); }
  public int getFetchDirection() throws SQLException { return s().getFetchDirection(); }
  public void setFetchSize(int i) throws SQLException { s().setFetchSize(i); }
  public int getFetchSize() throws SQLException { return s().getFetchSize(); }
  public int getResultSetConcurrency() throws SQLException { return s().getResultSetConcurrency(); }
  public int getResultSetType() throws SQLException { return s().getResultSetType(); }
  public void addBatch(String n) throws SQLException { s().addBatch(n); }
  public void clearBatch() throws SQLException { s().clearBatch(); }
  public int[] executeBatch() throws SQLException { return s().executeBatch(); }
  public Connection getConnection() throws SQLException { return s().getConnection(); }
  public ResultSet getGeneratedKeys() throws SQLException { return s().getGeneratedKeys(); }
  public int getResultSetHoldability() throws SQLException { return s().getResultSetHoldability(); }
  public void setPoolable(boolean a) throws SQLException { s().setPoolable(a); }
  public boolean isPoolable() throws SQLException { return s().isPoolable(); }
  public void closeOnCompletion() throws SQLException { s().closeOnCompletion(); }
  public boolean isCloseOnCompletion() throws SQLException { return s().isCloseOnCompletion(); }
  public boolean execute() throws SQLException { return s().execute(); }
  public void setBoolean(int i, boolean b) throws SQLException { s().setBoolean(i, b); }
  public void setByte(int i, byte b) throws SQLException { s().setByte(i, b); }
  public void setShort(int i, short b) throws SQLException { s().setShort(i, b); }
  public void setInt(int i, int b) throws SQLException { s().setInt(i, b); }
  public void setLong(int i, long b) throws SQLException { s().setLong(i, b); }
  public void setFloat(int i, float b) throws SQLException { s().setFloat(i, b); }
  public void setDouble(int i, double b) throws SQLException { s().setDouble(i, b); }
  public void setURL(int i, URL b) throws SQLException { s().setURL(i, b); }
  public void setArray(int i, Array b) throws SQLException { s().setArray(i, b); }
  public void setTime(int i, Time b) throws SQLException { s().setTime(i, b); }
  public void setTime(int i, Time b, Calendar c) throws SQLException { s().setTime(i, b, c); }
  public void setDate(int i, Date b) throws SQLException { s().setDate(i, b); }
  public void setDate(int i, Date b, Calendar c) throws SQLException { s().setDate(i, b, c); }
  public ResultSet executeQuery() throws SQLException { return s().executeQuery(); }
  public int executeUpdate() throws SQLException { return s().executeUpdate(); }
  public void addBatch() throws SQLException { s().addBatch(); }
  public ResultSetMetaData getMetaData() throws SQLException { return s().getMetaData(); }
  public void setNull(int i, int b, String c) throws SQLException { s().setNull(i, b, c); }
  public void setNull(int i, int b) throws SQLException { s().setNull(i, b); }
  public void setBigDecimal(int i, BigDecimal b) throws SQLException { s().setBigDecimal(i, b); }
  public void setString(int i, String b) throws SQLException { s().setString(i, b); }
  public void setBytes(int i, byte[] b) throws SQLException { s().setBytes(i, b); }
  public void setTimestamp(int i, Timestamp b, Calendar c) throws SQLException { s().setTimestamp(i, b, c); }
  public void setTimestamp(int i, Timestamp b) throws SQLException { s().setTimestamp(i, b); }
  public void setAsciiStream(int i, InputStream b) throws SQLException { s().setAsciiStream(i, b); }
  public void setAsciiStream(int i, InputStream b, int c) throws SQLException { s().setAsciiStream(i, b, c); }
  public void setAsciiStream(int i, InputStream b, long c) throws SQLException { s().setAsciiStream(i, b, c); }
  public void setUnicodeStream(int i, InputStream b, int c) throws SQLException { s().setUnicodeStream(i, b, c); }
  public void setBinaryStream(int i, InputStream b) throws SQLException { s().setBinaryStream(i, b); }
  public void setBinaryStream(int i, InputStream b, int c) throws SQLException { s().setBinaryStream(i, b, c); }
  public void setBinaryStream(int i, InputStream b, long c) throws SQLException { s().setBinaryStream(i, b, c); }
  public void clearParameters() throws SQLException { s().clearParameters(); }
  public void setObject(int i, Object b) throws SQLException { s().setObject(i, b); }
  public void setObject(int i, Object b, int c, int d) throws SQLException { s().setObject(i, b, c, d); }
  public void setObject(int i, Object b, int c) throws SQLException { s().setObject(i, b, c); }
  public void setCharacterStream(int i, Reader b, long c) throws SQLException { s().setCharacterStream(i, b, c); }
  public void setCharacterStream(int i, Reader b, int c) throws SQLException { s().setCharacterStream(i, b, c); }
  public void setCharacterStream(int i, Reader b) throws SQLException { s().setCharacterStream(i, b); }
  public void setRef(int i, Ref b) throws SQLException { s().setRef(i, b); }
  public void setBlob(int i, InputStream b) throws SQLException { s().setBlob(i, b); }
  public void setBlob(int i, Blob b) throws SQLException { s().setBlob(i, b); }
  public void setBlob(int i, InputStream b, long c) throws SQLException { s().setBlob(i, b, c); }
  public void setClob(int i, Reader b) throws SQLException { s().setClob(i, b); }
  public void setClob(int i, Reader b, long c) throws SQLException { s().setClob(i, b, c); }
  public void setClob(int i, Clob b) throws SQLException { s().setClob(i, b); }
  public ParameterMetaData getParameterMetaData() throws SQLException { return s().getParameterMetaData(); }
  public void setRowId(int i, RowId b) throws SQLException { s().setRowId(i, b); }
  public void setNString(int i, String b) throws SQLException { s().setNString(i, b); }
  public void setNCharacterStream(int i, Reader b, long c) throws SQLException { s().setNCharacterStream(i, b, c); }
  public void setNCharacterStream(int i, Reader b) throws SQLException { s().setNCharacterStream(i, b); }
  public void setNClob(int i, NClob b) throws SQLException { s().setNClob(i, b); }
  public void setNClob(int i, Reader b, long c) throws SQLException { s().setNClob(i, b, c); }
  public void setNClob(int i, Reader b) throws SQLException { s().setNClob(i, b); }
  public void setSQLXML(int i, SQLXML b) throws SQLException { s().setSQLXML(i, b); }
  public <T> T unwrap(Class<T> a) throws SQLException { return s().unwrap(a); }
  public boolean isWrapperFor(Class<?> a) throws SQLException { return s().isWrapperFor(a); }
}
