/*
 * Hands out XA connections for this data source. Each request gets a fresh BaseConnection from
 * BaseClassUtilityX, builds its connection properties, puts the connection into XA mode, opens it,
 * and wraps it in a BaseXAConnection that shares the data source's exceptions object. When spy
 * attributes are set, a logger traces each call and the caller receives a spy wrapper instead. The
 * user/password overload follows the same path with credentials added.
 */
package com.lansadex.jdbcx.base;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseDriver;
import com.lansadex.jdbc.base.BaseDriverPropertyInfos;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class BaseXADataSource extends BaseDataSource implements XADataSource
{
  private static String footprint = "$Revision:   3.4.1.0  $";

  /**
   * Attempt to establish a database connection.
   * No earlier connection need have taken place.
   */
  public XAConnection getXAConnection()
    throws SQLException
  {
    // The logger is created by the first call that finds spyAttributes set and is then kept in the
    // field. Later calls, including those of the other overload, reuse it and never rebuild it.
    if (spyLogger == null && spyAttributes != null)
    {
      spyLogger =  BaseXALog.GetSpyLoggerForDataSource (this, spyAttributes);
    }
    if (spyLogger != null)
    {
      BaseXALog.Println (spyLogger, "\nDataSource.getXAConnection()");
    }
    BaseConnection baseConnection;
    BaseXAConnection baseXAConnection;
    try
    {
      baseConnection = getBaseConnectionPreparedForXA();
      // Create a new basexaconnection to return.
      baseXAConnection = new BaseXAConnection (this, baseConnection,
                                               exceptions);
    }
    catch (SQLException e)
    {
      // With tracing on, the exception that BaseXALog builds from e is thrown in place of e;
      // without tracing, e goes up unchanged.
      if (spyLogger != null)
      {
        throw BaseXALog.GetSqlException (spyLogger, e);
      }
      throw e;
    }
    if (spyLogger == null)
    {
      return baseXAConnection;
    }
    // With tracing on, callers receive this wrapper rather than the BaseXAConnection itself, and
    // the wrapper's string form is logged as the result.
    XAConnection spyXAConnection
                        = BaseXALog.GetSpyXAConnection (baseXAConnection,
                                                        spyLogger);
    BaseXALog.Println (spyLogger, "OK (" + spyXAConnection + ")");
    return spyXAConnection;
  }


  /**
   * Attempt to establish a database connection with
   * a specific user and password.
   * No earlier connection need have taken place.
   *
   * @param user user to connect as
   * @param password user's password
   */
  public XAConnection getXAConnection (String user, String password)
    throws SQLException
  {
    if (spyLogger == null && spyAttributes != null)
    {
      spyLogger =  BaseXALog.GetSpyLoggerForDataSource (this, spyAttributes);
    }
    if (spyLogger != null)
    {
      BaseXALog.Println (spyLogger, "\nDataSource.getXAConnection(String user, String password)");
      BaseXALog.Println (spyLogger, "user = " + user);
      // Only the user name is written to the log; the password is always masked.
      BaseXALog.Println (spyLogger, "password = ********");
    }
    BaseConnection baseConnection;
    BaseXAConnection baseXAConnection;
    try
    {
      baseConnection = getBaseConnectionPreparedForXA(user, password);
      // Create a new basexaconnection to return.
      baseXAConnection = new BaseXAConnection (this, baseConnection,
                                               exceptions);
    }
    catch (SQLException e)
    {
      if (spyLogger != null)
      {
        throw BaseXALog.GetSqlException (spyLogger, e);
      }
      throw e;
    }
    if (spyLogger == null)
    {
      return baseXAConnection;
    }
    XAConnection spyXAConnection
                        = BaseXALog.GetSpyXAConnection (baseXAConnection,
                                                        spyLogger);
    BaseXALog.Println (spyLogger, "OK (" + spyXAConnection + ")");
    return spyXAConnection;
  }


/**
 * This method <b>MUST</b> be overridden by concrete subclasses.
 */
protected BaseImplXAResource createImplXAResource (BaseConnection baseConn)
  throws SQLException
{
  return null;
}

/**
 * Exception handling is set up first because the exceptions object is passed to validation, open
 * and the BaseXAConnection constructor. The shared debug field is reset from each request's
 * properties, and prepareForXA runs before the required properties are checked and the connection
 * is opened.
 */
private BaseConnection getBaseConnectionPreparedForXA ()
  throws SQLException
{
  setupExceptionHandling();
  BaseConnection baseConn = BaseClassUtilityX.
                                                   getConnection (this);
  BaseDriverPropertyInfos props = baseConn.getPropertyInfo();
  BaseConnectionProperties connProps =
      getConnectionProperties (props);
  debug = BaseDriver.setupDebugging (connProps);
  baseConn.prepareForXA();
  connProps.validateRequiredProps (props, exceptions);
  baseConn.open (connProps, exceptions, debug);
  return baseConn;
}

private BaseConnection getBaseConnectionPreparedForXA
                (String user, String password)
  throws SQLException
{
  setupExceptionHandling();
  BaseConnection baseConn = BaseClassUtilityX.
                                                   getConnection (this);
  BaseDriverPropertyInfos props = baseConn.getPropertyInfo();
  BaseConnectionProperties connProps =
      getConnectionProperties (props);
  // The credentials are added after the data source's properties are gathered, so validation and
  // open see these arguments.
  connProps.put ("user", user);
  connProps.put ("password", password);
  debug = BaseDriver.setupDebugging (connProps);
  baseConn.prepareForXA();
  connProps.validateRequiredProps (props, exceptions);
  baseConn.open (connProps, exceptions, debug);
  return baseConn;
}

}  // End class.
