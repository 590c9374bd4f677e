/*
 * Implements a JDBC DataSource and a non-pooling ConnectionPoolDataSource whose bean properties
 * are turned into one "jdbc:lansadex:<root>:" connection string. The driver's URL parser reads
 * that string into a BaseConnectionProperties, and the properties are then used to open a
 * BaseConnection. When spyAttributes is set, each public get*Connection method creates a spy
 * logger on first use, logs the call, and wraps both the result and any SQLException through
 * BaseLog. getReference writes the same properties into a JNDI Reference, which
 * BaseDataSourceFactory reads back into a new instance. Subclasses add their own settings through
 * implAddProperties and implGetPropertyNameValuePairs.
 */
package com.lansadex.jdbcx.base;

import com.lansadex.jdbc.base.BaseClassUtility;
import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseDriver;
import com.lansadex.jdbc.base.BaseDriverPropertyInfos;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.util.UtilDebug;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class BaseDataSource implements DataSource, ConnectionPoolDataSource, Referenceable, java.io.Serializable {
  private static String footprint = "$Revision:   3.21.1.0  $";
  /**
   * Transient, so it is null after deserialization; setupExceptionHandling recreates it on the
   * next call that needs it.
   */
  protected transient BaseExceptions exceptions;
  /**
   * Replaced on every getBaseConnection call with the debug setup derived from that call's
   * properties, and the same object is passed to the opened connection.
   */
  public transient UtilDebug debug ;
  /**
   * Only stored and returned; setting it also decides whether spyLogger exists (see setLogWriter).
   */
  private transient PrintWriter printWriter;
  /**
   * Typed as Object and created lazily from spyAttributes; being transient, it is rebuilt by the
   * next get*Connection call after deserialization.
   */
  protected transient Object spyLogger;
  // boolean values are initialized to false by the JVM
  private transient boolean internalConnectionCallDoNotLog = false; 
  
  // valid DataSource and ConnectionPoolDataSource properties:
  protected String databaseName;
  /**
   * Defaults to "" rather than null, so getReference writes a dataSourceName entry unless it was
   * explicitly set to null.
   */
  String dataSourceName = "";
  String description;
  String password;
  /**
   * Kept as text so that null can mean "not set": getReference omits it, and
   * getConnectionProperties leaves the port out of the URL.
   */
  String portNumber;
  String roleName;
  String serverName;
  String user;
  String extendedOptions;
  /**
   * Zero means unset: it is omitted from both the connection string and the Reference.
   */
  int loginTimeout = 0;
  boolean batchPerformanceWorkaround = false;
  String spyAttributes;
  boolean embedded = false;
  int maxPooledStatements = 0;
  int initialPoolSize = 0;
  int minPoolSize = 0;
  int maxPoolSize = 0;
  int maxIdleTime = 0;
  int propertyCycle = 0;
  /**
   * Always written into the connection string and the Reference, so the default 2048 is passed on
   * even when never set.
   */
  int insensitiveResultSetBufferSize = 2048;
  
  // valid Context properties:
  String alternateServers;
  int connectionRetryCount = 0;
  /**
   * Always written into the connection string and the Reference, so the default 3 reaches the URL
   * parser.
   */
  int connectionRetryDelay = 3;
  boolean loadBalancing = false;

	// DataSource, ConnectionPoolDataSource, and Referenceable interfaces...

  public final String getDatabaseName() { return this.databaseName; }
  public final void setDatabaseName(String aValue) { this.databaseName = aValue; }

  public final String getDataSourceName() { return this.dataSourceName; }
  public final void setDataSourceName(String aValue) { this.dataSourceName = aValue; }

  public final String getDescription() { return this.description; }
  public final void setDescription(String aValue) { this.description = aValue; }

  public final String getPassword() { return this.password; }
  public final void setPassword(String aValue) { this.password = aValue; }

  /**
   * Returns 0 when no port was set; a non-numeric string copied in by BaseDataSourceFactory makes
   * Integer.parseInt throw NumberFormatException here.
   */
  public int getPortNumber() {
    if (portNumber == null)
      return 0;
    else
      return Integer.parseInt(portNumber);
  }

  /**
   * Stores the decimal text, e.g. 1433 becomes "1433". Even setPortNumber(0) makes the field
   * non-null, so a port then counts as set for getReference and getConnectionProperties.
   */
  public final void setPortNumber(int portNumber) {
    this.portNumber = Integer.toString(portNumber);
  }

  public final String getRoleName() { return this.roleName; }
  public final void setRoleName(String aValue) { this.roleName = aValue; }

  public final String getServerName() { return this.serverName; }
  public final void setServerName(String aValue) { this.serverName = aValue; }

  public final String getExtendedOptions() { return this.extendedOptions; }
  public final void setExtendedOptions(String aValue) { this.extendedOptions = aValue; }

  public final String getUser() { return this.user; }
  public final void setUser(String aValue) { this.user = aValue; }
  
  public final boolean getBatchPerformanceWorkaround() { return this.batchPerformanceWorkaround; }
  /**
   * The value is dropped unless BaseClassUtility.exposeCtsIncompatibleOptions() returns true, so a
   * caller may see the old value come back from the getter.
   */
  public final void setBatchPerformanceWorkaround(boolean aValue) {
    if (BaseClassUtility.exposeCtsIncompatibleOptions()) {
      this.batchPerformanceWorkaround = aValue; 
    }
  }

  public final int getLoginTimeout() { return this.loginTimeout; }
  public final void setLoginTimeout(int aValue) { this.loginTimeout = aValue; }
  
  public final String getSpyAttributes() { return this.spyAttributes; }
  /**
   * The value must be non-empty when not null, because the first character is read
   * unconditionally; one pair of enclosing parentheses is removed, e.g. "(a=b)" becomes "a=b".
   */
  public final void setSpyAttributes(String aValue) {
    this.spyAttributes = aValue;
    if (spyAttributes != null) {
      if (spyAttributes.charAt(0) == '(')
        spyAttributes = spyAttributes.substring(1);
      // The closing parenthesis is checked separately from the opening one, so "a=b)" also becomes
      // "a=b".
      if (spyAttributes.endsWith(")"))
        spyAttributes = spyAttributes.substring(0, spyAttributes.length() - 1); 
    }
  }
  
  public final boolean getEmbedded() { return this.embedded; }
  public final void setEmbedded(boolean aValue) { this.embedded = aValue; }
  
  /**
   * setMaxStatements and setMaxPooledStatements write the same field, so the later call wins.
   */
  public void setMaxStatements(int poolStatements) { this.maxPooledStatements = poolStatements; }

  public void setMaxPooledStatements(int poolStatements) { this.maxPooledStatements = poolStatements; }

  public int getMaxStatements() { return this.maxPooledStatements; }

  public int getMaxPooledStatements() { return this.maxPooledStatements; }

  /**
   * The pool sizing, idle and property-cycle settings are only stored and copied into the
   * Reference; getConnectionProperties does not put them into the connection string.
   */
  public void setInitialPoolSize(int initialPoolSize) { this.initialPoolSize = initialPoolSize; }

  public int getInitialPoolSize() { return this.initialPoolSize; }

  public void setMinPoolSize(int minPoolSize) { this.minPoolSize = minPoolSize; }

  public int getMinPoolSize() { return this.minPoolSize; }

  public void setMaxPoolSize(int maxPoolSize) { this.maxPoolSize = maxPoolSize; }

  public int getMaxPoolSize() { return this.maxPoolSize; }

  public void setMaxIdleTime(int maxIdleTime) { this.maxIdleTime = maxIdleTime; }

  public int getMaxIdleTime() { return this.maxIdleTime; }

  public void setPropertyCycle(int propertyCycle) { this.propertyCycle = propertyCycle; }

  public int getPropertyCycle() { return this.propertyCycle; }

  public void setInsensitiveResultSetBufferSize(int bufferSize) { this.insensitiveResultSetBufferSize = bufferSize; }

  public int getInsensitiveResultSetBufferSize() { return this.insensitiveResultSetBufferSize; }

  public final String getAlternateServers() { return this.alternateServers; }
  public final void setAlternateServers(String aValue) { this.alternateServers = aValue; }

  public final void setConnectionRetryCount(int connectionRetryCount) { this.connectionRetryCount = connectionRetryCount; }

  public final int getConnectionRetryCount() { return this.connectionRetryCount; }

  public final void setConnectionRetryDelay(int connectionRetryDelay) { this.connectionRetryDelay = connectionRetryDelay; }

  public final int getConnectionRetryDelay() { return this.connectionRetryDelay; }

  public final void setLoadBalancing(boolean loadBalancing) { this.loadBalancing = loadBalancing; }

  public final boolean getLoadBalancing() { return this.loadBalancing; }

  /**
   * Creates the spy logger at most once, and only when spyAttributes is non-null.
   */
  private void setupLogger() {
    if ((spyLogger == null) && (spyAttributes != null))
      spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
  }

  /**
   * setupExceptionHandling must run first, because getConnectionProperties throws through
   * exceptions when a port is set without a server. The unopened connection's property info gives
   * both the defaults and the list checked by validateRequiredProps. Debugging is set up from the
   * final properties before validation, so the same debug object reaches open.
   */
  protected BaseConnection getBaseConnection() throws SQLException {
    setupExceptionHandling();
    BaseConnection c = BaseClassUtilityX.getConnection(this);
    BaseDriverPropertyInfos allProps = c.getPropertyInfo();
    BaseConnectionProperties dsProps = getConnectionProperties(allProps);
    debug = BaseDriver.setupDebugging(dsProps);
    dsProps.validateRequiredProps(allProps, exceptions);
    c.open(dsProps, exceptions, debug);
    return c;
  }

  protected BaseConnection getBaseConnection(String aUser, String aPassword) throws SQLException {
    setupExceptionHandling();
    BaseConnection c = BaseClassUtilityX.getConnection(this);
    BaseDriverPropertyInfos allProps = c.getPropertyInfo();
    BaseConnectionProperties dsProps = getConnectionProperties(allProps);
    // These values are put after the connection string has been parsed, so they replace any user
    // and password that came from the fields.
    dsProps.put("user", aUser);
    dsProps.put("password", aPassword);
    debug = BaseDriver.setupDebugging(dsProps);
    dsProps.validateRequiredProps(allProps, exceptions);
    c.open(dsProps, exceptions, debug);
    return c;
  }

  /*********************************************************************
   ** Method:      getConnection() 
   ** Description: getConnection method common to BaseDataSource, 
                   BaseConnectionPoolDataSource, and BaseXADataSource.
   *********************************************************************/
  public final Connection getConnection() throws SQLException {
    // The logger is created only on the first call that finds spyAttributes set; after that, the
    // existing logger is reused.
    if ((spyLogger == null) && (spyAttributes != null))
      spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
  	if (spyLogger != null)
      BaseLog.Println(spyLogger, "\nDataSource.getConnection()");
    BaseConnection c;
    try {
      c = getBaseConnection();
    }
    catch (SQLException e) {
      // While logging is on, the failure passes through BaseLog.GetSqlException, which returns the
      // exception that is thrown instead of the original.
      if (spyLogger != null)
        throw BaseLog.GetSqlException(spyLogger, e);
      else
        throw e;
    }
    // Without a spy logger the raw BaseConnection is returned; with one, the caller gets the spy
    // wrapper, and "OK" is logged with the wrapper's string form.
    if (spyLogger == null)
      return c;
    Connection cSpy = BaseLog.GetSpyConnection(c, spyLogger);
    BaseLog.Println(spyLogger, "OK (" + cSpy + ")");
    return cSpy;
  }
  
  /*********************************************************************
   ** Method:      getConnection() 
   ** Description: getConnection(String, String) method common to 
   BaseDataSource, BaseConnectionPoolDataSource, and BaseXADataSource.
   *********************************************************************/
  public final Connection getConnection(String aUser, String aPassword) throws SQLException {
    if ((spyLogger == null) && (spyAttributes != null))
      spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
  	if (spyLogger != null) {
      BaseLog.Println(spyLogger, "\nDataSource.getConnection(String user, String password)");
      BaseLog.Println(spyLogger, "user = " + aUser);
      // Only a fixed mask is logged, never the password argument.
      BaseLog.Println(spyLogger, "password = ********");
    }
    BaseConnection c;
    try {
      c = getBaseConnection(aUser, aPassword);
    }
    catch (SQLException e) {
      if (spyLogger != null)
        throw BaseLog.GetSqlException(spyLogger, e);
      else
        throw e;
    }
    if (spyLogger == null)
      return c;
    Connection cSpy = BaseLog.GetSpyConnection(c, spyLogger);
    BaseLog.Println(spyLogger, "OK (" + cSpy + ")");
    return cSpy;
  }
  
  /*********************************************************************
   ** Method:      getPooledConnection()
   ** Description: the non-pooling ConnectionPoolDataSource ALWAYS 
   **              returns a new open physical Connection. 
   *********************************************************************/
  public final PooledConnection getPooledConnection() throws SQLException {
    // Each call opens a new physical connection through getBaseConnection and wraps it in a new
    // BasePooledConnection that shares this data source's exceptions object.
    if ((spyLogger == null) && (spyAttributes != null))
      spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
  	if (spyLogger != null)
      BaseLog.Println(spyLogger, "\nDataSource.getPooledConnection()");
    BasePooledConnection pc;
    try {
      BaseConnection c = getBaseConnection();
      pc = new BasePooledConnection(c, exceptions);
    }
    catch (SQLException e) {
      if (spyLogger != null)
        throw BaseLog.GetSqlException(spyLogger, e);
      else
        throw e;
    }
    if (spyLogger == null)
      return pc;
    PooledConnection pcSpy = BaseLog.GetSpyPooledConnection(pc, spyLogger);
    BaseLog.Println(spyLogger, "OK (" + pcSpy + ")");
    return pcSpy;
  }

  /*********************************************************************
   ** Method:      getPooledConnection()
   ** Description: the non-pooling ConnectionPoolDataSource ALWAYS 
   **              returns a new open physical Connection. 
   *********************************************************************/
  public final PooledConnection getPooledConnection(String aUser, String aPassword) throws SQLException {
    if ((spyLogger == null) && (spyAttributes != null))
      spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
  	if (spyLogger != null) {
      BaseLog.Println(spyLogger, "\nDataSource.getPooledConnection(String user, String password)");
      BaseLog.Println(spyLogger, "user = " + aUser);
      BaseLog.Println(spyLogger, "password = ********");
    }
    BasePooledConnection pc;
    try {
      // The user and password override the configured ones here, as in getBaseConnection(String,
      // String).
      BaseConnection c = getBaseConnection(aUser, aPassword);
      pc = new BasePooledConnection(c, exceptions);
    }
    catch (SQLException e) {
      if (spyLogger != null)
        throw BaseLog.GetSqlException(spyLogger, e);
      else
        throw e;
    }
    if (spyLogger == null)
      return pc;
    PooledConnection pcSpy = BaseLog.GetSpyPooledConnection(pc, spyLogger);
    BaseLog.Println(spyLogger, "OK (" + pcSpy + ")");
    return pcSpy;
  }

  public final PrintWriter getLogWriter() throws SQLException {
    // Forces the exceptions helper to exist even though only the stored writer is returned.
    setupExceptionHandling();
    return printWriter;
  }

  /*********************************************************************
   ** Method:      setLogWriter() 
   ** Description: setLogWriter method common to BaseDataSource, 
                   BaseConnectionPoolDataSource, and BaseXADataSource.
   *********************************************************************/
  public final void setLogWriter(PrintWriter aPrintWriter) throws SQLException {
    setupExceptionHandling();
    printWriter = aPrintWriter;
    // A null writer drops the spy logger, but the next get*Connection call recreates it if
    // spyAttributes is set. A non-null writer always builds a new logger, even when spyAttributes
    // is null.
    if (printWriter == null)
      spyLogger = null;
    else
      spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
  }

  /*********************************************************************
   ** Method:      getReference()
   ** Description: set properties into a Reference object
   *********************************************************************/
  public final Reference getReference() throws NamingException {
    // For example, a root name "Abc" gives the class "com.lansadex.jdbcx.abc.AbcDataSource" and
    // the factory "com.lansadex.jdbcx.abc.AbcDataSourceFactory".
    String driverName = BaseClassUtilityX.getRootName(this);
    // This builds "com.lansadex.jdbcx.<root in lower case>.<root>DataSource".
    // BaseDataSourceFactory builds the same name and accepts only a Reference with exactly that
    // class name.
    String driverClassName = "com.lansadex.jdbcx." + driverName.toLowerCase() + "." + driverName + "DataSource";
    Reference ref = new Reference(driverClassName, driverClassName+"Factory", null);
    // String settings are written only when non-null. embedded is written only when true, and
    // loginTimeout only when non-zero. The retry, pool and buffer numbers are always written, and
    // loadBalancing and batchPerformanceWorkaround are always written as "true" or "false".
    if (databaseName != null)
      ref.add(new StringRefAddr("databaseName", databaseName));
    if (dataSourceName != null)
      ref.add(new StringRefAddr("dataSourceName", dataSourceName));
    if (description != null)
      ref.add(new StringRefAddr("description", description));
    if (password != null)
      ref.add(new StringRefAddr("password", password));
    if (portNumber != null)
      ref.add(new StringRefAddr("portNumber", portNumber));
    if (roleName != null)
      ref.add(new StringRefAddr("roleName", roleName));
    if (serverName != null)
      ref.add(new StringRefAddr("serverName", serverName));
    if (user != null)
      ref.add(new StringRefAddr("user", user));
    if (loginTimeout != 0)
      ref.add(new StringRefAddr("loginTimeout", Integer.toString(loginTimeout)));
    if (embedded)
      ref.add(new StringRefAddr("embedded", "true"));
    if (spyAttributes != null)
      ref.add(new StringRefAddr("spyAttributes", spyAttributes));
    
    if (alternateServers != null)
      ref.add(new StringRefAddr("alternateServers", alternateServers));
    ref.add(new StringRefAddr("connectionRetryCount", Integer.toString(connectionRetryCount)));
    ref.add(new StringRefAddr("connectionRetryDelay", Integer.toString(connectionRetryDelay)));
    if (loadBalancing)
      ref.add(new StringRefAddr("loadBalancing", "true"));
    else
      ref.add(new StringRefAddr("loadBalancing", "false"));
    ref.add(new StringRefAddr("maxPooledStatements", Integer.toString(maxPooledStatements)));
    ref.add(new StringRefAddr("initialPoolSize", Integer.toString(initialPoolSize)));
    ref.add(new StringRefAddr("minPoolSize", Integer.toString(minPoolSize)));
    ref.add(new StringRefAddr("maxPoolSize", Integer.toString(maxPoolSize)));
    ref.add(new StringRefAddr("maxIdleTime", Integer.toString(maxIdleTime)));
    ref.add(new StringRefAddr("propertyCycle", Integer.toString(propertyCycle)));
    ref.add(new StringRefAddr("insensitiveResultSetBufferSize", Integer.toString(insensitiveResultSetBufferSize)));
    if (extendedOptions != null)
      ref.add(new StringRefAddr("extendedOptions", extendedOptions));
    BaseClassUtilityX.getConnection(this);
    String s = batchPerformanceWorkaround ? "true" : "false";
    ref.add(new StringRefAddr("batchPerformanceWorkaround", s));
    // Runs after every base entry has been added, so subclass entries follow the shared ones.
    implAddProperties(ref);
    return ref;
  }

  /*********************************************************************
   ** Method:      implAddProperties(Reference)
   ** Description: Called to hook datasource specific properties into the Reference
   *********************************************************************/
  protected void implAddProperties(Reference ref) {
    // Default hook adds nothing; subclasses override it to add their own StringRefAddr entries.
    return;
  }

  protected String implGetPropertyNameValuePairs() throws SQLException {
    // Null means no extra settings; a non-null result is appended to the connection string after a
    // ';' before parsing.
    return null;
  }
  
  protected void setupExceptionHandling() throws SQLException {
    // Builds the helper only once per instance; it is keyed by the same root name that is used for
    // the URL prefix.
    if (exceptions == null) {
      try {
        exceptions = new BaseExceptions(BaseClassUtilityX.getRootName(this));
      } catch (SQLException e) {
        throw e;
      }
    }
  }

  protected BaseConnectionProperties getConnectionProperties(BaseDriverPropertyInfos allProps)
    throws SQLException {

    // Defaults from the driver's property info go in first, so anything parsed from the connection
    // string below overwrites them.
    BaseConnectionProperties dsProps = new BaseConnectionProperties();
    dsProps.putDefaults(allProps);
    String rootName = BaseClassUtilityX.getRootName(this);
    String protocol = "jdbc:lansadex:" + rootName + ":";
    // A port without a server is rejected with error 6101, which needs exceptions to be set
    // already. A server without a port gives "//server" with no ":port" part.
    if (serverName == null) {
      if (this.portNumber != null)
        throw exceptions.getException(6101);
    }
    else {   
      // For example, serverName "db1" with portNumber "1433" gives
      // "jdbc:lansadex:<root>://db1:1433", followed by ";name=value" pairs.
      protocol += "//" + serverName;
      if (portNumber != null)
        protocol += ":" + this.portNumber;
    }
    if (user != null)
      protocol += ";user=" + user;
    if (password != null)
      protocol += ";password=" + password;
    if (databaseName != null)
      protocol += ";databaseName=" + databaseName;
    if (loginTimeout != 0)
      protocol += ";loginTimeout=" + Integer.toString(loginTimeout);
    // Unlike loginTimeout, only positive values are passed on; zero and negative values are left
    // out.
    if (maxPooledStatements > 0)
      protocol += ";maxPooledStatements=" + Integer.toString(maxPooledStatements);
    if (embedded)
      protocol += ";embedded=true";
    if (alternateServers != null)
      protocol += ";alternateServers=" + alternateServers;
    // From here on, four numeric settings and the two true/false flags are always appended,
    // whatever their values.
    protocol += ";batchPerformanceWorkaround=" + getBooleanString(batchPerformanceWorkaround);
    protocol += ";insensitiveResultSetBufferSize=" + Integer.toString(insensitiveResultSetBufferSize);
    protocol += ";connectionRetryCount=" + Integer.toString(connectionRetryCount);
    protocol += ";connectionRetryDelay=" + Integer.toString(connectionRetryDelay);
    protocol += ";loadBalancing=" + getBooleanString(loadBalancing);
    if (extendedOptions != null)
      protocol += ";" + extendedOptions;

    String additionalProps = implGetPropertyNameValuePairs();
    if (additionalProps != null) {
      protocol += ";" + additionalProps;
    }
    // Parsing happens last, so it sees every pair built above, including the ones from the
    // subclass hook.
    BaseClassUtility.getURLParser(rootName).parse(rootName, protocol, dsProps); // put attributes into dsProps
    return dsProps;
  }

  private String getBooleanString(boolean value) {
    return value ? "true" : "false";
  }

  // JDBC 4.x methods this driver framework never offered.
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
}
