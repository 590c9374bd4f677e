/*
 * Registers driver instances with DriverManager and opens connections for the root name taken from
 * this instance's class. connect first checks the URL with the root's URL parser, then takes a new
 * connection object from BaseClassUtility for that root. The connection's declared properties are
 * merged into one property set with the info argument and the URL settings, required ones are
 * checked, and the same connection object is opened and returned. getPropertyInfo runs the same
 * merge but only reports the resulting values.
 */
package com.lansadex.jdbc.base;

import com.lansadex.util.UtilDebug;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * java.sql.Driver for the driver subclass <Root>Driver: accepts jdbc:lansadex:<root>:... and opens
 * a <Root>Connection. Properties: declared defaults, then the info argument, then the URL.
 */
public class BaseDriver implements Driver {
  /**
   * Reported both by getMajorVersion/getMinorVersion and in the dumpDriverInfo banner.
   */
  static final int MAJOR_VERSION = 3;
  static final int MINOR_VERSION = 5;
  /**
   * Derived from this object's runtime class in the field initializer, so each subclass picks its
   * own connection class and URL parser before any method runs.
   */
  private final String rootName = BaseClassUtility.getRootName(this);

  public static void registerDriver(BaseDriver driver) {
    try {
      // A failed registration is swallowed here; the caller gets no sign of it.
      DriverManager.registerDriver(driver);
    } catch (SQLException ignore) {
    }
  }

  /** No property turns debugging on, so connections run without a debug object. */
  public static UtilDebug setupDebugging(BaseConnectionProperties props) throws SQLException {
    return null;
  }

  public static void dumpDriverInfo(BaseDriver driver) throws Exception {
    System.out.println(driver.rootName + " JDBC Driver " + MAJOR_VERSION + "." + MINOR_VERSION);
    // A fresh connection's property list still holds the declared defaults, so this prints each
    // property with its default value.
    for (DriverPropertyInfo info : BaseClassUtility.getConnection(driver.rootName).getPropertyInfo())
      System.out.println("  " + info.name + "=" + info.value + (info.required ? " (required)" : ""));
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for a URL this driver does not take lets DriverManager go on to the next
    // registered driver.
    if (!acceptsURL(url))
      return null;
    // One new connection object per call: it supplies the declared properties and is then the
    // object that gets opened.
    BaseConnection connection = BaseClassUtility.getConnection(rootName);
    BaseDriverPropertyInfos infos = connection.getPropertyInfo();
    BaseConnectionProperties props = getProperties(url, info, infos);
    BaseExceptions exceptions = new BaseExceptions(rootName);
    // Required properties are checked after all three sources are merged and before open is
    // called, so a missing one fails without the connection being opened.
    props.validateRequiredProps(infos, exceptions);
    connection.open(props, exceptions, setupDebugging(props));
    return connection;
  }

  public boolean acceptsURL(String url) throws SQLException {
    // The URL is parsed into a throwaway property set; only the boolean result is used.
    return BaseClassUtility.getURLParser(rootName).parse(rootName, url, new BaseConnectionProperties());
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    BaseDriverPropertyInfos infos = BaseClassUtility.getConnection(rootName).getPropertyInfo();
    BaseConnectionProperties props = getProperties(url, info, infos);
    // Each declared default is replaced by the merged value, so the caller sees what a connect
    // with the same URL and info would use.
    for (DriverPropertyInfo i : infos)
      i.value = props.get(i.name);
    return infos.toArray(new DriverPropertyInfo[0]);
  }

  private BaseConnectionProperties getProperties(String url, Properties info, BaseDriverPropertyInfos infos) throws SQLException {
    BaseConnectionProperties props = new BaseConnectionProperties();
    // Sources are applied in order: declared defaults, then info, then the URL, so URL settings
    // are applied last.
    props.putDefaults(infos);
    if (info != null)
      for (String name : info.stringPropertyNames())
        props.put(name, info.getProperty(name));
    // The parse result is not checked here; connect has already gated on acceptsURL, but
    // getPropertyInfo calls this without that check.
    BaseClassUtility.getURLParser(rootName).parse(rootName, url, props);
    return props;
  }

  public int getMajorVersion() {
    return MAJOR_VERSION;
  }

  public int getMinorVersion() {
    return MINOR_VERSION;
  }

  public boolean jdbcCompliant() {
    return true;
  }

  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // Throwing SQLFeatureNotSupportedException is the JDBC way to say the driver has no
    // java.util.logging logger.
    throw new SQLFeatureNotSupportedException();
  }
}
