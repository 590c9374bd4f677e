package com.lansadex.jdbc.base;

import com.lansadex.util.UtilDebug;

import java.sql.SQLException;

/**
 * The database-specific side of a connection, created by BaseConnection.createImplConnection.
 */
public abstract class BaseImplConnection {
  public BaseExceptions exceptions;
  public char quotingChar = '"';
  protected BaseConnectionProperties connectProps;
  protected BaseWarnings warnings;

  /**
   * Called before the connect and again before each attempt with that server's properties (debug
   * is null then). Subclasses that override it call super.setup.
   */
  public void setup(BaseConnectionProperties props, BaseWarnings warnings, BaseExceptions exceptions, UtilDebug debug) throws SQLException {
    // Because setup runs again for each attempt, these fields always refer to the server being
    // tried last.
    this.connectProps = props;
    this.warnings = warnings;
    this.exceptions = exceptions;
  }

  /** Opens the server connection; a failure with SQLState 08xxx lets the next server be tried. */
  public abstract void open() throws SQLException;

  public abstract void close() throws SQLException;

  public abstract void reset() throws SQLException;

  public abstract void prepareForXA() throws SQLException;

  /** The driver's statement for BaseStatement, with its implConnection set. */
  public abstract BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

  public abstract void startManualTransactionMode() throws SQLException;

  public abstract void stopManualTransactionMode() throws SQLException;

  public abstract void commitTransaction() throws SQLException;

  public abstract void rollbackTransaction() throws SQLException;

  public abstract void rollbackTransaction(String savepointName) throws SQLException;

  public abstract void setSavepoint(String name) throws SQLException;

  public abstract void implicitReleaseSavepoint(String name) throws SQLException;

  public abstract void releaseSavepoint(String name) throws SQLException;

  public abstract String getCatalog() throws SQLException;

  public abstract void setCatalog(String catalog) throws SQLException;

  public abstract int getTransactionIsolation() throws SQLException;

  public abstract void setTransactionIsolation(int level) throws SQLException;

  public abstract void setReadOnly(boolean readOnly) throws SQLException;

  /** The properties parsed from an alternate server's URL go over the copy of the primary ones. */
  public void mergeAlternateConnectProps(BaseConnectionProperties alternate, BaseConnectionProperties target) throws SQLException {
    // Only target changes; alternate is read, and keys found only in target keep their value.
    target.putAll(alternate);
  }

  public boolean supportsIntegratedSecurity() {
    return false;
  }

  /** 0 open, 1 closed, 2 a round trip must tell. */
  public int testConnection() {
    // The base cannot tell without the server, so callers must do a round trip; override with 0 or
    // 1 only when the state is known locally.
    return 2;
  }

  /** Result sets handed back for reuse; the base keeps none. */
  public void putImplResultSet(BaseImplResultSet rs) throws SQLException {
  }

  // The client information setters return the value actually stored.
  public String setClientApplicationName(String v) throws SQLException {
    // The base stores nothing and hands the value back unchanged. Overrides return what they
    // actually kept, for example a shortened value.
    return v;
  }

  public String setClientHostName(String v) throws SQLException {
    return v;
  }

  public String setClientUser(String v) throws SQLException {
    return v;
  }

  public String setClientAccountingInfo(String v) throws SQLException {
    return v;
  }
}
