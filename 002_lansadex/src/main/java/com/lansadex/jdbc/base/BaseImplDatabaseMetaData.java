package com.lansadex.jdbc.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The database-specific answers behind BaseDatabaseMetaData: product name and version, and the
 * catalog result sets (getTables, getColumns, ...), which a driver answers in
 * getCatalogResultSet, typically through query(sql, args).
 */
public abstract class BaseImplDatabaseMetaData {
  protected BaseConnection connection;
  protected BaseExceptions exceptions;

  public void setup(BaseConnection connection) throws SQLException {
    this.connection = connection;
    // setup must run before getCatalogResultSet or query, which depend on connection and
    // exceptions.
    this.exceptions = connection.exceptions;
  }

  public abstract String getDatabaseProductName() throws SQLException;

  public abstract String getDatabaseProductVersion() throws SQLException;

  public String getDriverName() {
    // The name comes from the connection's class, so it matches the driver that opened it.
    return BaseClassUtility.getRootName(connection) + " JDBC Driver";
  }

  public boolean supportsSavepoints() {
    return true;
  }

  public boolean supportsGetGeneratedKeys() {
    return false;
  }

  /** Maximum length of a client information value (ClientApplicationName, ...); 0 = unknown. */
  public int getClientInfoLength(String name) {
    return 0;
  }

  /**
   * The result set of the DatabaseMetaData method of that name, args as passed to it. Methods a
   * driver does not answer fail with 6003.
   */
  public ResultSet getCatalogResultSet(String method, Object[] args) throws SQLException {
    // The message argument names the method, e.g. "DatabaseMetaData.getTables".
    throw exceptions.getException(6003, new String[] { "DatabaseMetaData." + method });
  }

  /** Runs catalog SQL with the values as parameters. */
  protected ResultSet query(String sql, Object[] params) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql);
    // params must not be null; each element binds to parameter i + 1, since JDBC parameters are
    // 1-based.
    for (int i = 0; i < params.length; i++) {
      if (params[i] == null)
        ps.setNull(i + 1, Types.VARCHAR);
      else
        ps.setObject(i + 1, params[i]);
    }
    return ps.executeQuery();
  }
}
