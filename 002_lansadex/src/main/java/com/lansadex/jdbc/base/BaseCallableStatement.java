/*
 * Implements JDBC callable statements on top of BasePreparedStatement. registerOutParameter stores
 * output slots in the inherited parameter list. Each typed getter reads one slot through out(i),
 * which checks the statement is open, drains pending results, looks the index up as an output and
 * records its null state for wasNull. Only position-based access works: every name-based getter,
 * setter and registration throws the named-parameter exception. Several LOB, stream and JDBC 4
 * getters throw unsupported-feature errors.
 */
package com.lansadex.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * java.sql.CallableStatement: output parameters are registered as DIR_OUT BaseParameters, which
 * the driver fills when it reports that no result is left (returnOutputParams).
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {
  /**
   * Null state of the output read last by out(i). It is false until the first read, and each later
   * read overwrites it, even one whose typed conversion then fails.
   */
  private boolean wasNull;

  /**
   * Type and concurrency go unchanged to the prepared-statement constructor, which receives the
   * call text as its SQL.
   */
  public BaseCallableStatement(BaseConnection connection, String sql, int type, int concurrency) throws SQLException {
    super(connection, sql, type, concurrency, false);
  }

  /**
   * Marks slot i as an output of the given JDBC type. The BaseData type used for later conversion
   * is derived once here from sqlType, and the stored value starts as null.
   */
  public void registerOutParameter(int i, int sqlType) throws SQLException {
    checkOpen();
    parameters.set(i, BaseParameter.DIR_OUT, new BaseParameter(sqlType, BaseData.mapJDBCTypeToJavaObjectType(sqlType), null));
  }

  /**
   * Registers first, then sets the scale on the parameter just stored; getOutput must find that
   * slot, so the two steps cannot be swapped. Example: DECIMAL with scale 2 leaves a new output
   * whose scale is 2.
   */
  public void registerOutParameter(int i, int sqlType, int scale) throws SQLException {
    registerOutParameter(i, sqlType);
    parameters.getOutput(i).scale = scale;
  }

  /**
   * The type name is ignored, so this behaves exactly like the two-argument registration.
   */
  public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException {
    registerOutParameter(i, sqlType);
  }

  /** An output value; the pending results are read first, since the outputs follow them. */
  private BaseParameter out(int i) throws SQLException {
    checkOpen();
    skipResults();
    // When no output is found for i, the lookup yields null and the call fails with the error
    // coded 6010 and SQLSTATE 07009 instead of returning a value.
    BaseParameter p = parameters.get(i, BaseParameter.DIR_OUT);
    if (p == null)
      throw exceptions.getException(6010, "07009");
    wasNull = p.isNull();
    return p;
  }

  /**
   * Checks the statement is open and then reports the flag set by the most recent output read; it
   * reads no parameter itself.
   */
  public boolean wasNull() throws SQLException {
    checkOpen();
    return wasNull;
  }

  /**
   * Every typed getter goes through out(i), so each call checks open state, drains results,
   * validates the index and updates wasNull. Only then does BaseParameter convert the stored
   * value, passing this statement's exceptions for conversion errors.
   */
  public String getString(int i) throws SQLException { return out(i).getString(-1, exceptions); }
  public boolean getBoolean(int i) throws SQLException { return out(i).getBoolean(exceptions); }
  public byte getByte(int i) throws SQLException { return out(i).getByte(exceptions); }
  public short getShort(int i) throws SQLException { return out(i).getShort(exceptions); }
  public int getInt(int i) throws SQLException { return out(i).getInteger(exceptions); }
  public long getLong(int i) throws SQLException { return out(i).getLong(exceptions); }
  public float getFloat(int i) throws SQLException { return out(i).getFloat(exceptions); }
  public double getDouble(int i) throws SQLException { return out(i).getDouble(exceptions); }
  public BigDecimal getBigDecimal(int i) throws SQLException { return out(i).getBigDecimal(exceptions); }
  public byte[] getBytes(int i) throws SQLException { return out(i).getBytes(-1, exceptions); }
  public Date getDate(int i) throws SQLException { return out(i).getDate(exceptions); }
  public Time getTime(int i) throws SQLException { return out(i).getTime(exceptions); }
  public Timestamp getTimestamp(int i) throws SQLException { return out(i).getTimestamp(exceptions); }
  /**
   * getObject returns the stored object with no typed conversion and no exceptions argument.
   */
  public Object getObject(int i) throws SQLException { return out(i).getObject(); }
  /**
   * The Calendar and type-map overloads drop their extra argument and return exactly what the
   * plain getter returns.
   */
  public Date getDate(int i, Calendar cal) throws SQLException { return getDate(i); }
  public Time getTime(int i, Calendar cal) throws SQLException { return getTime(i); }
  public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { return getTimestamp(i); }
  public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { return getObject(i); }

  /**
   * Rounds half up to the requested scale after the normal read. Example: 12.345 at scale 2 gives
   * 12.35, and at scale 4 gives 12.3450. A null output stays null, and the inner read sets
   * wasNull.
   */
  public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
    BigDecimal b = getBigDecimal(i);
    return b == null ? null : b.setScale(scale, RoundingMode.HALF_UP);
  }

  /**
   * Builds the shared exception for name-based calls but does not throw it; each caller throws
   * what it returns, which lets non-void methods compile without a return value.
   */
  private SQLException named() {
    return notSupported("CallableStatement named parameters");
  }

  // Types no job uses, JDBC 4.x methods and named parameters: not offered by this framework.
  public Ref getRef(int i) throws SQLException { throw notSupported("CallableStatement.getRef"); }
  /**
   * These index-based getters refuse at once without consulting the registered outputs, so wasNull
   * keeps its previous value.
   */
  public Array getArray(int i) throws SQLException { throw notSupported("CallableStatement.getArray"); }
  public URL getURL(int i) throws SQLException { throw notSupported("CallableStatement.getURL"); }
  public Blob getBlob(int i) throws SQLException { throw notSupported("CallableStatement.getBlob"); }
  public Clob getClob(int i) throws SQLException { throw notSupported("CallableStatement.getClob"); }
  public Reader getCharacterStream(int i) throws SQLException { throw featureNotSupported(); }
  public Reader getNCharacterStream(int i) throws SQLException { throw featureNotSupported(); }
  public NClob getNClob(int i) throws SQLException { throw featureNotSupported(); }
  public String getNString(int i) throws SQLException { throw featureNotSupported(); }
  public RowId getRowId(int i) throws SQLException { throw featureNotSupported(); }
  public SQLXML getSQLXML(int i) throws SQLException { throw featureNotSupported(); }
  public <T> T getObject(int i, Class<T> type) throws SQLException { throw featureNotSupported(); }
  /**
   * Each name-based getter throws the same named-parameter exception whether or not a matching
   * output exists; callers must use the index overloads.
   */
  public Array getArray(String n) throws SQLException { throw named(); }
  public BigDecimal getBigDecimal(String n) throws SQLException { throw named(); }
  public Blob getBlob(String n) throws SQLException { throw named(); }
  public boolean getBoolean(String n) throws SQLException { throw named(); }
  public byte getByte(String n) throws SQLException { throw named(); }
  public byte[] getBytes(String n) throws SQLException { throw named(); }
  public Reader getCharacterStream(String n) throws SQLException { throw named(); }
  public Clob getClob(String n) throws SQLException { throw named(); }
  public Date getDate(String n) throws SQLException { throw named(); }
  public Date getDate(String n, Calendar b) throws SQLException { throw named(); }
  public double getDouble(String n) throws SQLException { throw named(); }
  public float getFloat(String n) throws SQLException { throw named(); }
  public int getInt(String n) throws SQLException { throw named(); }
  public long getLong(String n) throws SQLException { throw named(); }
  public Reader getNCharacterStream(String n) throws SQLException { throw named(); }
  public NClob getNClob(String n) throws SQLException { throw named(); }
  public String getNString(String n) throws SQLException { throw named(); }
  public <T> T getObject(String n, Class<T> b) throws SQLException { throw named(); }
  public Object getObject(String n) throws SQLException { throw named(); }
  public Object getObject(String n, Map<String, Class<?>> b) throws SQLException { throw named(); }
  public Ref getRef(String n) throws SQLException { throw named(); }
  public RowId getRowId(String n) throws SQLException { throw named(); }
  public SQLXML getSQLXML(String n) throws SQLException { throw named(); }
  public short getShort(String n) throws SQLException { throw named(); }
  public String getString(String n) throws SQLException { throw named(); }
  public Time getTime(String n) throws SQLException { throw named(); }
  public Time getTime(String n, Calendar b) throws SQLException { throw named(); }
  public Timestamp getTimestamp(String n) throws SQLException { throw named(); }
  public Timestamp getTimestamp(String n, Calendar b) throws SQLException { throw named(); }
  public URL getURL(String n) throws SQLException { throw named(); }
  /**
   * Outputs can be registered only by index; these throw before anything is stored in the
   * parameter list.
   */
  public void registerOutParameter(String n, int b) throws SQLException { throw named(); }
  public void registerOutParameter(String n, int b, String c) throws SQLException { throw named(); }
  public void registerOutParameter(String n, int b, int c) throws SQLException { throw named(); }
  /**
   * Input values by name are refused as well. The inherited index-based setters of the prepared
   * statement remain the way to bind inputs.
   */
  public void setAsciiStream(String n, InputStream b) throws SQLException { throw named(); }
  public void setAsciiStream(String n, InputStream b, int c) throws SQLException { throw named(); }
  public void setAsciiStream(String n, InputStream b, long c) throws SQLException { throw named(); }
  public void setBigDecimal(String n, BigDecimal b) throws SQLException { throw named(); }
  public void setBinaryStream(String n, InputStream b) throws SQLException { throw named(); }
  public void setBinaryStream(String n, InputStream b, int c) throws SQLException { throw named(); }
  public void setBinaryStream(String n, InputStream b, long c) throws SQLException { throw named(); }
  public void setBlob(String n, Blob b) throws SQLException { throw named(); }
  public void setBlob(String n, InputStream b) throws SQLException { throw named(); }
  public void setBlob(String n, InputStream b, long c) throws SQLException { throw named(); }
  public void setBoolean(String n, boolean b) throws SQLException { throw named(); }
  public void setByte(String n, byte b) throws SQLException { throw named(); }
  public void setBytes(String n, byte[] b) throws SQLException { throw named(); }
  public void setCharacterStream(String n, Reader b) throws SQLException { throw named(); }
  public void setCharacterStream(String n, Reader b, int c) throws SQLException { throw named(); }
  public void setCharacterStream(String n, Reader b, long c) throws SQLException { throw named(); }
  public void setClob(String n, Clob b) throws SQLException { throw named(); }
  public void setClob(String n, Reader b) throws SQLException { throw named(); }
  public void setClob(String n, Reader b, long c) throws SQLException { throw named(); }
  public void setDate(String n, Date b) throws SQLException { throw named(); }
  public void setDate(String n, Date b, Calendar c) throws SQLException { throw named(); }
  public void setDouble(String n, double b) throws SQLException { throw named(); }
  public void setFloat(String n, float b) throws SQLException { throw named(); }
  public void setInt(String n, int b) throws SQLException { throw named(); }
  public void setLong(String n, long b) throws SQLException { throw named(); }
  public void setNCharacterStream(String n, Reader b) throws SQLException { throw named(); }
  public void setNCharacterStream(String n, Reader b, long c) throws SQLException { throw named(); }
  public void setNClob(String n, NClob b) throws SQLException { throw named(); }
  public void setNClob(String n, Reader b) throws SQLException { throw named(); }
  public void setNClob(String n, Reader b, long c) throws SQLException { throw named(); }
  public void setNString(String n, String b) throws SQLException { throw named(); }
  public void setNull(String n, int b) throws SQLException { throw named(); }
  public void setNull(String n, int b, String c) throws SQLException { throw named(); }
  public void setObject(String n, Object b) throws SQLException { throw named(); }
  public void setObject(String n, Object b, int c) throws SQLException { throw named(); }
  public void setObject(String n, Object b, int c, int d) throws SQLException { throw named(); }
  public void setRowId(String n, RowId b) throws SQLException { throw named(); }
  public void setSQLXML(String n, SQLXML b) throws SQLException { throw named(); }
  public void setShort(String n, short b) throws SQLException { throw named(); }
  public void setString(String n, String b) throws SQLException { throw named(); }
  public void setTime(String n, Time b) throws SQLException { throw named(); }
  public void setTime(String n, Time b, Calendar c) throws SQLException { throw named(); }
  public void setTimestamp(String n, Timestamp b) throws SQLException { throw named(); }
  public void setTimestamp(String n, Timestamp b, Calendar c) throws SQLException { throw named(); }
  public void setURL(String n, URL b) throws SQLException { throw named(); }
}
