/*
 * Wraps a pooled BaseCallableStatement in a handle that forwards every CallableStatement method to
 * it through openCallable(). The handle adds no parameter state of its own: registrations, output
 * values and the wasNull flag all live on the wrapped statement. Closing the handle marks it
 * closed and gives the statement back to BaseStatementPool through putCallableStatement, without
 * closing the statement. Other statement methods are inherited from BasePreparedStatementPoolable,
 * along with the statement, pool and closed fields used here.
 */
package com.lansadex.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * The handle BaseStatementPool hands out for a pooled callable statement; close() gives the
 * statement back to the pool.
 */
public class BaseCallableStatementPoolable extends BasePreparedStatementPoolable implements CallableStatement {
  /**
   * Takes the statement as a BaseCallableStatement, so the casts in openCallable and close match
   * the object passed in. Both references are handed to the superclass constructor.
   */
  public BaseCallableStatementPoolable(BaseCallableStatement statement, BaseStatementPool pool) {
    super(statement, pool);
  }

  /**
   * Every forwarded call passes through here, so any check openStatement() makes on this handle
   * runs before each delegated method. The result is narrowed back to the callable type to reach
   * methods that the prepared statement lacks.
   */
  BaseCallableStatement openCallable() throws SQLException {
    return (BaseCallableStatement) openStatement();
  }

  /**
   * Overrides close so the statement goes back to the pool's callable side. The wrapped statement
   * itself is not closed here.
   */
  public void close() throws SQLException {
    // The flag is set before the statement is handed back. A second close on the same handle does
    // nothing, so each handle puts the statement into the pool at most once.
    if (!closed) {
      closed = true;
      pool.putCallableStatement((BaseCallableStatement) statement);
    }
  }

  /**
   * Typed getters forward to the wrapped statement's out(i) path. Values therefore come from that
   * statement's registered outputs, whether they were registered through this handle or directly
   * on the statement.
   */
  public boolean getBoolean(int i) throws SQLException { return openCallable().getBoolean(i); }
  /**
   * String overloads are forwarded unchanged. On a BaseCallableStatement they throw the
   * named-parameter exception, so only the int forms return values.
   */
  public boolean getBoolean(String n) throws SQLException { return openCallable().getBoolean(n); }
  public byte getByte(int i) throws SQLException { return openCallable().getByte(i); }
  public byte getByte(String n) throws SQLException { return openCallable().getByte(n); }
  public short getShort(int i) throws SQLException { return openCallable().getShort(i); }
  public short getShort(String n) throws SQLException { return openCallable().getShort(n); }
  public int getInt(String n) throws SQLException { return openCallable().getInt(n); }
  public int getInt(int i) throws SQLException { return openCallable().getInt(i); }
  public long getLong(String n) throws SQLException { return openCallable().getLong(n); }
  public long getLong(int i) throws SQLException { return openCallable().getLong(i); }
  public float getFloat(String n) throws SQLException { return openCallable().getFloat(n); }
  public float getFloat(int i) throws SQLException { return openCallable().getFloat(i); }
  public double getDouble(int i) throws SQLException { return openCallable().getDouble(i); }
  public double getDouble(String n) throws SQLException { return openCallable().getDouble(n); }
  public byte[] getBytes(String n) throws SQLException { return openCallable().getBytes(n); }
  public byte[] getBytes(int i) throws SQLException { return openCallable().getBytes(i); }
  /**
   * Named setters are forwarded too and refused in the same way; bind inputs by index through the
   * inherited setters.
   */
  public void setBoolean(String n, boolean b) throws SQLException { openCallable().setBoolean(n, b); }
  public void setByte(String n, byte b) throws SQLException { openCallable().setByte(n, b); }
  public void setShort(String n, short b) throws SQLException { openCallable().setShort(n, b); }
  public void setInt(String n, int b) throws SQLException { openCallable().setInt(n, b); }
  public void setLong(String n, long b) throws SQLException { openCallable().setLong(n, b); }
  public void setFloat(String n, float b) throws SQLException { openCallable().setFloat(n, b); }
  public void setDouble(String n, double b) throws SQLException { openCallable().setDouble(n, b); }
  public Object getObject(String n) throws SQLException { return openCallable().getObject(n); }
  public <T> T getObject(String n, Class<T> b) throws SQLException { return openCallable().getObject(n, b); }
  /**
   * The map and Class overloads pass their extra argument along. A BaseCallableStatement ignores
   * the map and refuses the Class form.
   */
  public Object getObject(int i, Map<String, Class<?>> b) throws SQLException { return openCallable().getObject(i, b); }
  public Object getObject(String n, Map<String, Class<?>> b) throws SQLException { return openCallable().getObject(n, b); }
  /**
   * Returns whatever object the output holds, without type conversion, just as the wrapped
   * getObject does.
   */
  public Object getObject(int i) throws SQLException { return openCallable().getObject(i); }
  public <T> T getObject(int i, Class<T> b) throws SQLException { return openCallable().getObject(i, b); }
  /**
   * Ref, Array and URL getters are forwarded even though a BaseCallableStatement rejects them. The
   * handle never decides support itself, so any change in the wrapped class shows through here.
   */
  public Ref getRef(String n) throws SQLException { return openCallable().getRef(n); }
  public Ref getRef(int i) throws SQLException { return openCallable().getRef(i); }
  public Array getArray(int i) throws SQLException { return openCallable().getArray(i); }
  public Array getArray(String n) throws SQLException { return openCallable().getArray(n); }
  public void setURL(String n, URL b) throws SQLException { openCallable().setURL(n, b); }
  /**
   * Calendar arguments reach the wrapped statement, which returns the same value it would without
   * them.
   */
  public Timestamp getTimestamp(int i) throws SQLException { return openCallable().getTimestamp(i); }
  public Timestamp getTimestamp(int i, Calendar b) throws SQLException { return openCallable().getTimestamp(i, b); }
  public Timestamp getTimestamp(String n, Calendar b) throws SQLException { return openCallable().getTimestamp(n, b); }
  public Timestamp getTimestamp(String n) throws SQLException { return openCallable().getTimestamp(n); }
  public String getString(int i) throws SQLException { return openCallable().getString(i); }
  public String getString(String n) throws SQLException { return openCallable().getString(n); }
  /**
   * Rounding to the given scale happens in the wrapped statement, half up; this handle does no
   * conversion of its own.
   */
  public BigDecimal getBigDecimal(int i, int b) throws SQLException { return openCallable().getBigDecimal(i, b); }
  public BigDecimal getBigDecimal(String n) throws SQLException { return openCallable().getBigDecimal(n); }
  public BigDecimal getBigDecimal(int i) throws SQLException { return openCallable().getBigDecimal(i); }
  public Time getTime(int i) throws SQLException { return openCallable().getTime(i); }
  public Time getTime(int i, Calendar b) throws SQLException { return openCallable().getTime(i, b); }
  public Time getTime(String n) throws SQLException { return openCallable().getTime(n); }
  public Time getTime(String n, Calendar b) throws SQLException { return openCallable().getTime(n, b); }
  public void setTime(String n, Time b, Calendar c) throws SQLException { openCallable().setTime(n, b, c); }
  public void setTime(String n, Time b) throws SQLException { openCallable().setTime(n, b); }
  /**
   * Date and time setters by name carry their Calendar through unchanged before the wrapped
   * statement refuses them.
   */
  public void setDate(String n, Date b) throws SQLException { openCallable().setDate(n, b); }
  public void setDate(String n, Date b, Calendar c) throws SQLException { openCallable().setDate(n, b, c); }
  public Date getDate(String n) throws SQLException { return openCallable().getDate(n); }
  public Date getDate(int i, Calendar b) throws SQLException { return openCallable().getDate(i, b); }
  public Date getDate(String n, Calendar b) throws SQLException { return openCallable().getDate(n, b); }
  public Date getDate(int i) throws SQLException { return openCallable().getDate(i); }
  public URL getURL(int i) throws SQLException { return openCallable().getURL(i); }
  public URL getURL(String n) throws SQLException { return openCallable().getURL(n); }
  /**
   * Reports the null flag kept on the wrapped statement. It reflects the last output read through
   * any path to that statement, not only through this handle.
   */
  public boolean wasNull() throws SQLException { return openCallable().wasNull(); }
  /**
   * Stream, LOB, RowId, XML and national-character getters forward to methods that a
   * BaseCallableStatement declines, so each one raises its unsupported-feature error from there.
   */
  public Reader getCharacterStream(int i) throws SQLException { return openCallable().getCharacterStream(i); }
  public Reader getCharacterStream(String n) throws SQLException { return openCallable().getCharacterStream(n); }
  public Blob getBlob(int i) throws SQLException { return openCallable().getBlob(i); }
  public Blob getBlob(String n) throws SQLException { return openCallable().getBlob(n); }
  public Clob getClob(String n) throws SQLException { return openCallable().getClob(n); }
  public Clob getClob(int i) throws SQLException { return openCallable().getClob(i); }
  public RowId getRowId(String n) throws SQLException { return openCallable().getRowId(n); }
  public RowId getRowId(int i) throws SQLException { return openCallable().getRowId(i); }
  public NClob getNClob(int i) throws SQLException { return openCallable().getNClob(i); }
  public NClob getNClob(String n) throws SQLException { return openCallable().getNClob(n); }
  public SQLXML getSQLXML(String n) throws SQLException { return openCallable().getSQLXML(n); }
  public SQLXML getSQLXML(int i) throws SQLException { return openCallable().getSQLXML(i); }
  public String getNString(String n) throws SQLException { return openCallable().getNString(n); }
  public String getNString(int i) throws SQLException { return openCallable().getNString(i); }
  public Reader getNCharacterStream(String n) throws SQLException { return openCallable().getNCharacterStream(n); }
  public Reader getNCharacterStream(int i) throws SQLException { return openCallable().getNCharacterStream(i); }
  /**
   * The remaining name-based setters, including stream and LOB forms, all end in the wrapped
   * statement's named-parameter exception.
   */
  public void setNull(String n, int b, String c) throws SQLException { openCallable().setNull(n, b, c); }
  public void setNull(String n, int b) throws SQLException { openCallable().setNull(n, b); }
  public void setBigDecimal(String n, BigDecimal b) throws SQLException { openCallable().setBigDecimal(n, b); }
  public void setString(String n, String b) throws SQLException { openCallable().setString(n, b); }
  public void setBytes(String n, byte[] b) throws SQLException { openCallable().setBytes(n, b); }
  public void setTimestamp(String n, Timestamp b, Calendar c) throws SQLException { openCallable().setTimestamp(n, b, c); }
  public void setTimestamp(String n, Timestamp b) throws SQLException { openCallable().setTimestamp(n, b); }
  public void setAsciiStream(String n, InputStream b) throws SQLException { openCallable().setAsciiStream(n, b); }
  public void setAsciiStream(String n, InputStream b, long c) throws SQLException { openCallable().setAsciiStream(n, b, c); }
  public void setAsciiStream(String n, InputStream b, int c) throws SQLException { openCallable().setAsciiStream(n, b, c); }
  public void setBinaryStream(String n, InputStream b, int c) throws SQLException { openCallable().setBinaryStream(n, b, c); }
  public void setBinaryStream(String n, InputStream b, long c) throws SQLException { openCallable().setBinaryStream(n, b, c); }
  public void setBinaryStream(String n, InputStream b) throws SQLException { openCallable().setBinaryStream(n, b); }
  public void setObject(String n, Object b) throws SQLException { openCallable().setObject(n, b); }
  public void setObject(String n, Object b, int c) throws SQLException { openCallable().setObject(n, b, c); }
  public void setObject(String n, Object b, int c, int d) throws SQLException { openCallable().setObject(n, b, c, d); }
  public void setCharacterStream(String n, Reader b) throws SQLException { openCallable().setCharacterStream(n, b); }
  public void setCharacterStream(String n, Reader b, int c) throws SQLException { openCallable().setCharacterStream(n, b, c); }
  public void setCharacterStream(String n, Reader b, long c) throws SQLException { openCallable().setCharacterStream(n, b, c); }
  public void setBlob(String n, Blob b) throws SQLException { openCallable().setBlob(n, b); }
  public void setBlob(String n, InputStream b, long c) throws SQLException { openCallable().setBlob(n, b, c); }
  public void setBlob(String n, InputStream b) throws SQLException { openCallable().setBlob(n, b); }
  public void setClob(String n, Clob b) throws SQLException { openCallable().setClob(n, b); }
  public void setClob(String n, Reader b, long c) throws SQLException { openCallable().setClob(n, b, c); }
  public void setClob(String n, Reader b) throws SQLException { openCallable().setClob(n, b); }
  public void setRowId(String n, RowId b) throws SQLException { openCallable().setRowId(n, b); }
  public void setNString(String n, String b) throws SQLException { openCallable().setNString(n, b); }
  public void setNCharacterStream(String n, Reader b, long c) throws SQLException { openCallable().setNCharacterStream(n, b, c); }
  public void setNCharacterStream(String n, Reader b) throws SQLException { openCallable().setNCharacterStream(n, b); }
  public void setNClob(String n, Reader b) throws SQLException { openCallable().setNClob(n, b); }
  public void setNClob(String n, NClob b) throws SQLException { openCallable().setNClob(n, b); }
  public void setNClob(String n, Reader b, long c) throws SQLException { openCallable().setNClob(n, b, c); }
  public void setSQLXML(String n, SQLXML b) throws SQLException { openCallable().setSQLXML(n, b); }
  /**
   * Index-based registration with a scale or type name stores the output on the wrapped statement.
   * The scale form sets the scale after registering, and the type-name form discards the name.
   */
  public void registerOutParameter(int i, int b, int c) throws SQLException { openCallable().registerOutParameter(i, b, c); }
  public void registerOutParameter(int i, int b, String c) throws SQLException { openCallable().registerOutParameter(i, b, c); }
  /**
   * Name-based registration is forwarded and then refused by the wrapped statement.
   */
  public void registerOutParameter(String n, int b) throws SQLException { openCallable().registerOutParameter(n, b); }
  public void registerOutParameter(String n, int b, int c) throws SQLException { openCallable().registerOutParameter(n, b, c); }
  public void registerOutParameter(String n, int b, String c) throws SQLException { openCallable().registerOutParameter(n, b, c); }
  /**
   * The two-argument form stores an output slot and its JDBC type on the pooled statement; the
   * handle keeps no copy.
   */
  public void registerOutParameter(int i, int b) throws SQLException { openCallable().registerOutParameter(i, b); }
}
