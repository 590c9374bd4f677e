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
  public BaseCallableStatementPoolable(BaseCallableStatement statement, BaseStatementPool pool) {
    super(statement, pool);
  }

  BaseCallableStatement c() throws SQLException {
    return (BaseCallableStatement) s();
  }

  public void close() throws SQLException {
    if (!closed) {
      closed = true;
      pool.putCallableStatement((BaseCallableStatement) statement);
    }
  }

  public boolean getBoolean(int i) throws SQLException { return c().getBoolean(i); }
  public boolean getBoolean(String n) throws SQLException { return c().getBoolean(n); }
  public byte getByte(int i) throws SQLException { return c().getByte(i); }
  public byte getByte(String n) throws SQLException { return c().getByte(n); }
  public short getShort(int i) throws SQLException { return c().getShort(i); }
  public short getShort(String n) throws SQLException { return c().getShort(n); }
  public int getInt(String n) throws SQLException { return c().getInt(n); }
  public int getInt(int i) throws SQLException { return c().getInt(i); }
  public long getLong(String n) throws SQLException { return c().getLong(n); }
  public long getLong(int i) throws SQLException { return c().getLong(i); }
  public float getFloat(String n) throws SQLException { return c().getFloat(n); }
  public float getFloat(int i) throws SQLException { return c().getFloat(i); }
  public double getDouble(int i) throws SQLException { return c().getDouble(i); }
  public double getDouble(String n) throws SQLException { return c().getDouble(n); }
  public byte[] getBytes(String n) throws SQLException { return c().getBytes(n); }
  public byte[] getBytes(int i) throws SQLException { return c().getBytes(i); }
  public void setBoolean(String n, boolean b) throws SQLException { c().setBoolean(n, b); }
  public void setByte(String n, byte b) throws SQLException { c().setByte(n, b); }
  public void setShort(String n, short b) throws SQLException { c().setShort(n, b); }
  public void setInt(String n, int b) throws SQLException { c().setInt(n, b); }
  public void setLong(String n, long b) throws SQLException { c().setLong(n, b); }
  public void setFloat(String n, float b) throws SQLException { c().setFloat(n, b); }
  public void setDouble(String n, double b) throws SQLException { c().setDouble(n, b); }
  public Object getObject(String n) throws SQLException { return c().getObject(n); }
  public <T> T getObject(String n, Class<T> b) throws SQLException { return c().getObject(n, b); }
  public Object getObject(int i, Map<String, Class<?>> b) throws SQLException { return c().getObject(i, b); }
  public Object getObject(String n, Map<String, Class<?>> b) throws SQLException { return c().getObject(n, b); }
  public Object getObject(int i) throws SQLException { return c().getObject(i); }
  public <T> T getObject(int i, Class<T> b) throws SQLException { return c().getObject(i, b); }
  public Ref getRef(String n) throws SQLException { return c().getRef(n); }
  public Ref getRef(int i) throws SQLException { return c().getRef(i); }
  public Array getArray(int i) throws SQLException { return c().getArray(i); }
  public Array getArray(String n) throws SQLException { return c().getArray(n); }
  public void setURL(String n, URL b) throws SQLException { c().setURL(n, b); }
  public Timestamp getTimestamp(int i) throws SQLException { return c().getTimestamp(i); }
  public Timestamp getTimestamp(int i, Calendar b) throws SQLException { return c().getTimestamp(i, b); }
  public Timestamp getTimestamp(String n, Calendar b) throws SQLException { return c().getTimestamp(n, b); }
  public Timestamp getTimestamp(String n) throws SQLException { return c().getTimestamp(n); }
  public String getString(int i) throws SQLException { return c().getString(i); }
  public String getString(String n) throws SQLException { return c().getString(n); }
  public BigDecimal getBigDecimal(int i, int b) throws SQLException { return c().getBigDecimal(i, b); }
  public BigDecimal getBigDecimal(String n) throws SQLException { return c().getBigDecimal(n); }
  public BigDecimal getBigDecimal(int i) throws SQLException { return c().getBigDecimal(i); }
  public Time getTime(int i) throws SQLException { return c().getTime(i); }
  public Time getTime(int i, Calendar b) throws SQLException { return c().getTime(i, b); }
  public Time getTime(String n) throws SQLException { return c().getTime(n); }
  public Time getTime(String n, Calendar b) throws SQLException { return c().getTime(n, b); }
  public void setTime(String n, Time b, Calendar c) throws SQLException { c().setTime(n, b, c); }
  public void setTime(String n, Time b) throws SQLException { c().setTime(n, b); }
  public void setDate(String n, Date b) throws SQLException { c().setDate(n, b); }
  public void setDate(String n, Date b, Calendar c) throws SQLException { c().setDate(n, b, c); }
  public Date getDate(String n) throws SQLException { return c().getDate(n); }
  public Date getDate(int i, Calendar b) throws SQLException { return c().getDate(i, b); }
  public Date getDate(String n, Calendar b) throws SQLException { return c().getDate(n, b); }
  public Date getDate(int i) throws SQLException { return c().getDate(i); }
  public URL getURL(int i) throws SQLException { return c().getURL(i); }
  public URL getURL(String n) throws SQLException { return c().getURL(n); }
  public boolean wasNull() throws SQLException { return c().wasNull(); }
  public Reader getCharacterStream(int i) throws SQLException { return c().getCharacterStream(i); }
  public Reader getCharacterStream(String n) throws SQLException { return c().getCharacterStream(n); }
  public Blob getBlob(int i) throws SQLException { return c().getBlob(i); }
  public Blob getBlob(String n) throws SQLException { return c().getBlob(n); }
  public Clob getClob(String n) throws SQLException { return c().getClob(n); }
  public Clob getClob(int i) throws SQLException { return c().getClob(i); }
  public RowId getRowId(String n) throws SQLException { return c().getRowId(n); }
  public RowId getRowId(int i) throws SQLException { return c().getRowId(i); }
  public NClob getNClob(int i) throws SQLException { return c().getNClob(i); }
  public NClob getNClob(String n) throws SQLException { return c().getNClob(n); }
  public SQLXML getSQLXML(String n) throws SQLException { return c().getSQLXML(n); }
  public SQLXML getSQLXML(int i) throws SQLException { return c().getSQLXML(i); }
  public String getNString(String n) throws SQLException { return c().getNString(n); }
  public String getNString(int i) throws SQLException { return c().getNString(i); }
  public Reader getNCharacterStream(String n) throws SQLException { return c().getNCharacterStream(n); }
  public Reader getNCharacterStream(int i) throws SQLException { return c().getNCharacterStream(i); }
  public void setNull(String n, int b, String c) throws SQLException { c().setNull(n, b, c); }
  public void setNull(String n, int b) throws SQLException { c().setNull(n, b); }
  public void setBigDecimal(String n, BigDecimal b) throws SQLException { c().setBigDecimal(n, b); }
  public void setString(String n, String b) throws SQLException { c().setString(n, b); }
  public void setBytes(String n, byte[] b) throws SQLException { c().setBytes(n, b); }
  public void setTimestamp(String n, Timestamp b, Calendar c) throws SQLException { c().setTimestamp(n, b, c); }
  public void setTimestamp(String n, Timestamp b) throws SQLException { c().setTimestamp(n, b); }
  public void setAsciiStream(String n, InputStream b) throws SQLException { c().setAsciiStream(n, b); }
  public void setAsciiStream(String n, InputStream b, long c) throws SQLException { c().setAsciiStream(n, b, c); }
  public void setAsciiStream(String n, InputStream b, int c) throws SQLException { c().setAsciiStream(n, b, c); }
  public void setBinaryStream(String n, InputStream b, int c) throws SQLException { c().setBinaryStream(n, b, c); }
  public void setBinaryStream(String n, InputStream b, long c) throws SQLException { c().setBinaryStream(n, b, c); }
  public void setBinaryStream(String n, InputStream b) throws SQLException { c().setBinaryStream(n, b); }
  public void setObject(String n, Object b) throws SQLException { c().setObject(n, b); }
  public void setObject(String n, Object b, int c) throws SQLException { c().setObject(n, b, c); }
  public void setObject(String n, Object b, int c, int d) throws SQLException { c().setObject(n, b, c, d); }
  public void setCharacterStream(String n, Reader b) throws SQLException { c().setCharacterStream(n, b); }
  public void setCharacterStream(String n, Reader b, int c) throws SQLException { c().setCharacterStream(n, b, c); }
  public void setCharacterStream(String n, Reader b, long c) throws SQLException { c().setCharacterStream(n, b, c); }
  public void setBlob(String n, Blob b) throws SQLException { c().setBlob(n, b); }
  public void setBlob(String n, InputStream b, long c) throws SQLException { c().setBlob(n, b, c); }
  public void setBlob(String n, InputStream b) throws SQLException { c().setBlob(n, b); }
  public void setClob(String n, Clob b) throws SQLException { c().setClob(n, b); }
  public void setClob(String n, Reader b, long c) throws SQLException { c().setClob(n, b, c); }
  public void setClob(String n, Reader b) throws SQLException { c().setClob(n, b); }
  public void setRowId(String n, RowId b) throws SQLException { c().setRowId(n, b); }
  public void setNString(String n, String b) throws SQLException { c().setNString(n, b); }
  public void setNCharacterStream(String n, Reader b, long c) throws SQLException { c().setNCharacterStream(n, b, c); }
  public void setNCharacterStream(String n, Reader b) throws SQLException { c().setNCharacterStream(n, b); }
  public void setNClob(String n, Reader b) throws SQLException { c().setNClob(n, b); }
  public void setNClob(String n, NClob b) throws SQLException { c().setNClob(n, b); }
  public void setNClob(String n, Reader b, long c) throws SQLException { c().setNClob(n, b, c); }
  public void setSQLXML(String n, SQLXML b) throws SQLException { c().setSQLXML(n, b); }
  public void registerOutParameter(int i, int b, int c) throws SQLException { c().registerOutParameter(i, b, c); }
  public void registerOutParameter(int i, int b, String c) throws SQLException { c().registerOutParameter(i, b, c); }
  public void registerOutParameter(String n, int b) throws SQLException { c().registerOutParameter(n, b); }
  public void registerOutParameter(String n, int b, int c) throws SQLException { c().registerOutParameter(n, b, c); }
  public void registerOutParameter(String n, int b, String c) throws SQLException { c().registerOutParameter(n, b, c); }
  public void registerOutParameter(int i, int b) throws SQLException { c().registerOutParameter(i, b); }
}
