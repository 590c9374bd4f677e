/*
 * Answers JDBC DatabaseMetaData questions for one connection. Product name and version, driver
 * name, savepoint and generated-key support, client info lengths and every catalog result set are
 * forwarded to the BaseImplDatabaseMetaData given at construction; catalog queries go by method
 * name with their arguments. Major and minor database versions are parsed from the product version
 * string, the driver version comes from BaseDriver constants, and the user name and read-only
 * state come from the connection. The remaining capability answers are fixed constants, and the
 * JDBC 4 additions throw SQLFeatureNotSupportedException.
 */
package com.lansadex.jdbc.base;

import com.lansadex.jdbc.extensions.ExtDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * DatabaseMetaData of a connection. Product, driver name and catalog result sets come from the
 * driver's BaseImplDatabaseMetaData; the capability answers are the framework's own.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData, ExtDatabaseMetaData {
  /**
   * Used for getConnection, getUserName, isReadOnly and the identifier quote; nothing in this
   * class replaces it after construction.
   */
  private BaseConnection connection;
  /**
   * Source of every product-specific answer; catalog calls reach it through catalog().
   */
  private BaseImplDatabaseMetaData impl;

  public BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData implMetaData) {
    this.connection = connection;
    this.impl = implMetaData;
  }

  /**
   * Passes the JDBC method name and its arguments in order as an Object array. Ints and booleans
   * are boxed and null patterns stay null, so the implementation dispatches on the name and reads
   * the arguments by position.
   */
  private ResultSet catalog(String method, Object... args) throws SQLException {
    return impl.getCatalogResultSet(method, args);
  }

  /** Part i (0 major, 1 minor) of the product version, 0 when absent. */
  private int version(int i) throws SQLException {
    // Strips leading non-digits, then splits on runs of non-digits. Example: "Server 12.5.1"
    // becomes "12.5.1" and splits into 12, 5 and 1, so major is 12 and minor is 5.
    String[] parts = impl.getDatabaseProductVersion().replaceAll("^\\D+", "").split("\\D+");
    // A string with no digits leaves one empty part, and an index past the parts gives 0 rather
    // than an exception.
    return i < parts.length && parts[i].length() > 0 ? Integer.parseInt(parts[i]) : 0;
  }

  // Database, driver and connection
  public String getDatabaseProductName() throws SQLException { return impl.getDatabaseProductName(); }
  public String getDatabaseProductVersion() throws SQLException { return impl.getDatabaseProductVersion(); }
  public int getDatabaseMajorVersion() throws SQLException { return version(0); }
  public int getDatabaseMinorVersion() throws SQLException { return version(1); }
  public String getDriverName() { return impl.getDriverName(); }
  /**
   * Built as major.minor from the same BaseDriver constants the two getters below return.
   */
  public String getDriverVersion() { return BaseDriver.MAJOR_VERSION + "." + BaseDriver.MINOR_VERSION; }
  public int getDriverMajorVersion() { return BaseDriver.MAJOR_VERSION; }
  public int getDriverMinorVersion() { return BaseDriver.MINOR_VERSION; }
  /**
   * Reports JDBC 3.0 whatever the Java runtime.
   */
  public int getJDBCMajorVersion() { return 3; }
  public int getJDBCMinorVersion() { return 0; }
  public Connection getConnection() { return connection; }
  public String getURL() { return null; }
  /**
   * Reads the "user" connection property at call time, so it reflects the properties the
   * connection holds then.
   */
  public String getUserName() { return connection.getConnectProperties().get("user"); }
  public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
  /**
   * sqlStateXOpen is the DatabaseMetaData constant for SQLSTATE values that follow X/Open
   * conventions.
   */
  public int getSQLStateType() { return sqlStateXOpen; }

  // Capabilities the connection relies on
  public boolean supportsSavepoints() { return impl.supportsSavepoints(); }
  public boolean supportsGetGeneratedKeys() { return impl.supportsGetGeneratedKeys(); }
  /**
   * Cursors are reported as held over commit, and that is the only holdability the next method
   * accepts.
   */
  public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }

  // ExtDatabaseMetaData
  public int getClientApplicationNameLength() { return impl.getClientInfoLength("ClientApplicationName"); }
  public int getClientHostNameLength() { return impl.getClientInfoLength("ClientHostName"); }
  public int getClientUserLength() { return impl.getClientInfoLength("ClientUser"); }
  public int getClientAccountingInfoLength() { return impl.getClientInfoLength("ClientAccountingInfo"); }

  // Catalog result sets
  public ResultSet getProcedures(String c, String s, String p) throws SQLException { return catalog("getProcedures", c, s, p); }
  public ResultSet getProcedureColumns(String c, String s, String p, String col) throws SQLException { return catalog("getProcedureColumns", c, s, p, col); }
  /**
   * The types array becomes one element of the argument array and is not spread, because other
   * arguments come before it.
   */
  public ResultSet getTables(String c, String s, String t, String[] types) throws SQLException { return catalog("getTables", c, s, t, types); }
  public ResultSet getSchemas() throws SQLException { return catalog("getSchemas"); }
  public ResultSet getCatalogs() throws SQLException { return catalog("getCatalogs"); }
  public ResultSet getTableTypes() throws SQLException { return catalog("getTableTypes"); }
  public ResultSet getColumns(String c, String s, String t, String col) throws SQLException { return catalog("getColumns", c, s, t, col); }
  public ResultSet getColumnPrivileges(String c, String s, String t, String col) throws SQLException { return catalog("getColumnPrivileges", c, s, t, col); }
  public ResultSet getTablePrivileges(String c, String s, String t) throws SQLException { return catalog("getTablePrivileges", c, s, t); }
  /**
   * scope and nullable arrive boxed as Integer and Boolean.
   */
  public ResultSet getBestRowIdentifier(String c, String s, String t, int scope, boolean nullable) throws SQLException { return catalog("getBestRowIdentifier", c, s, t, scope, nullable); }
  public ResultSet getVersionColumns(String c, String s, String t) throws SQLException { return catalog("getVersionColumns", c, s, t); }
  public ResultSet getPrimaryKeys(String c, String s, String t) throws SQLException { return catalog("getPrimaryKeys", c, s, t); }
  public ResultSet getImportedKeys(String c, String s, String t) throws SQLException { return catalog("getImportedKeys", c, s, t); }
  public ResultSet getExportedKeys(String c, String s, String t) throws SQLException { return catalog("getExportedKeys", c, s, t); }
  /**
   * Six arguments: the parent (primary key) catalog, schema and table, then the same three for the
   * foreign key table.
   */
  public ResultSet getCrossReference(String pc, String ps, String pt, String fc, String fs, String ft) throws SQLException { return catalog("getCrossReference", pc, ps, pt, fc, fs, ft); }
  public ResultSet getTypeInfo() throws SQLException { return catalog("getTypeInfo"); }
  public ResultSet getIndexInfo(String c, String s, String t, boolean unique, boolean approximate) throws SQLException { return catalog("getIndexInfo", c, s, t, unique, approximate); }
  public ResultSet getUDTs(String c, String s, String t, int[] types) throws SQLException { return catalog("getUDTs", c, s, t, types); }
  public ResultSet getSuperTypes(String c, String s, String t) throws SQLException { return catalog("getSuperTypes", c, s, t); }
  public ResultSet getSuperTables(String c, String s, String t) throws SQLException { return catalog("getSuperTables", c, s, t); }
  public ResultSet getAttributes(String c, String s, String t, String a) throws SQLException { return catalog("getAttributes", c, s, t, a); }

  // Names and terms
  public String getIdentifierQuoteString() { return String.valueOf(connection.implConnection.quotingChar); }
  /**
   * Empty strings mean that no extra keywords or function names are advertised.
   */
  public String getSQLKeywords() { return ""; }
  public String getNumericFunctions() { return ""; }
  public String getStringFunctions() { return ""; }
  public String getSystemFunctions() { return ""; }
  public String getTimeDateFunctions() { return ""; }
  /**
   * Backslash is the escape reported for the wildcards in metadata search patterns.
   */
  public String getSearchStringEscape() { return "\\"; }
  public String getExtraNameCharacters() { return ""; }
  public String getSchemaTerm() { return "schema"; }
  public String getProcedureTerm() { return "procedure"; }
  public String getCatalogTerm() { return "catalog"; }
  /**
   * With isCatalogAtStart true, a qualified name puts the catalog first, then ".", then the rest
   * of the name.
   */
  public String getCatalogSeparator() { return "."; }
  public boolean isCatalogAtStart() { return true; }

  // Limits: 0 = none or unknown
  public int getMaxBinaryLiteralLength() { return 0; }
  public int getMaxCharLiteralLength() { return 0; }
  public int getMaxColumnNameLength() { return 0; }
  public int getMaxColumnsInGroupBy() { return 0; }
  public int getMaxColumnsInIndex() { return 0; }
  public int getMaxColumnsInOrderBy() { return 0; }
  public int getMaxColumnsInSelect() { return 0; }
  public int getMaxColumnsInTable() { return 0; }
  public int getMaxConnections() { return 0; }
  public int getMaxCursorNameLength() { return 0; }
  public int getMaxIndexLength() { return 0; }
  public int getMaxSchemaNameLength() { return 0; }
  public int getMaxProcedureNameLength() { return 0; }
  public int getMaxCatalogNameLength() { return 0; }
  public int getMaxRowSize() { return 0; }
  public boolean doesMaxRowSizeIncludeBlobs() { return false; }
  public int getMaxStatementLength() { return 0; }
  public int getMaxStatements() { return 0; }
  public int getMaxTableNameLength() { return 0; }
  public int getMaxTablesInSelect() { return 0; }
  public int getMaxUserNameLength() { return 0; }

  // Transactions
  public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_COMMITTED; }
  public boolean supportsTransactions() { return true; }
  public boolean supportsTransactionIsolationLevel(int level) { return level != Connection.TRANSACTION_NONE; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() { return true; }
  public boolean supportsDataManipulationTransactionsOnly() { return false; }
  public boolean dataDefinitionCausesTransactionCommit() { return false; }
  public boolean dataDefinitionIgnoredInTransactions() { return false; }
  public boolean supportsMultipleTransactions() { return true; }
  public boolean supportsOpenCursorsAcrossCommit() { return true; }
  /**
   * Cursors survive a commit but not a rollback, while statements survive both.
   */
  public boolean supportsOpenCursorsAcrossRollback() { return false; }
  public boolean supportsOpenStatementsAcrossCommit() { return true; }
  public boolean supportsOpenStatementsAcrossRollback() { return true; }

  // Result sets: forward-only, or scroll-insensitive through the client-side cache; read-only
  public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE; }
  /**
   * Example: (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) is true; any updatable concurrency, or
   * the sensitive type, is false.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
  /**
   * No change made through or outside a result set is reported as visible or detected, for any
   * result set type.
   */
  public boolean ownUpdatesAreVisible(int type) { return false; }
  public boolean ownDeletesAreVisible(int type) { return false; }
  public boolean ownInsertsAreVisible(int type) { return false; }
  public boolean othersUpdatesAreVisible(int type) { return false; }
  public boolean othersDeletesAreVisible(int type) { return false; }
  public boolean othersInsertsAreVisible(int type) { return false; }
  public boolean updatesAreDetected(int type) { return false; }
  public boolean deletesAreDetected(int type) { return false; }
  public boolean insertsAreDetected(int type) { return false; }
  /**
   * Several results per execution are reported, but only one may be open at a time.
   */
  public boolean supportsMultipleResultSets() { return true; }
  public boolean supportsMultipleOpenResults() { return false; }
  public boolean supportsBatchUpdates() { return true; }
  /**
   * Parameters are positional only.
   */
  public boolean supportsNamedParameters() { return false; }
  public boolean supportsStatementPooling() { return true; }
  public boolean locatorsUpdateCopy() { return true; }
  /**
   * Positioned update and delete and SELECT FOR UPDATE are all reported as unsupported.
   */
  public boolean supportsPositionedDelete() { return false; }
  public boolean supportsPositionedUpdate() { return false; }
  public boolean supportsSelectForUpdate() { return false; }
  public boolean supportsStoredProcedures() { return true; }
  public boolean allProceduresAreCallable() { return false; }
  public boolean allTablesAreSelectable() { return false; }

  // SQL
  public boolean nullsAreSortedHigh() { return false; }
  /**
   * Of the four null-ordering answers only this one is true, meaning nulls sort as the smallest
   * value.
   */
  public boolean nullsAreSortedLow() { return true; }
  public boolean nullsAreSortedAtStart() { return false; }
  public boolean nullsAreSortedAtEnd() { return false; }
  public boolean usesLocalFiles() { return false; }
  public boolean usesLocalFilePerTable() { return false; }
  /**
   * Unquoted identifiers are treated without regard to case yet stored as written, while quoted
   * identifiers are case-sensitive.
   */
  public boolean supportsMixedCaseIdentifiers() { return false; }
  public boolean storesUpperCaseIdentifiers() { return false; }
  public boolean storesLowerCaseIdentifiers() { return false; }
  public boolean storesMixedCaseIdentifiers() { return true; }
  public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
  public boolean storesUpperCaseQuotedIdentifiers() { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() { return false; }
  public boolean storesMixedCaseQuotedIdentifiers() { return false; }
  public boolean supportsAlterTableWithAddColumn() { return true; }
  public boolean supportsAlterTableWithDropColumn() { return true; }
  public boolean supportsColumnAliasing() { return true; }
  /**
   * Concatenating null with a non-null value yields null.
   */
  public boolean nullPlusNonNullIsNull() { return true; }
  public boolean supportsConvert() { return false; }
  /**
   * Both CONVERT answers are false, for every pair of types.
   */
  public boolean supportsConvert(int fromType, int toType) { return false; }
  public boolean supportsTableCorrelationNames() { return true; }
  public boolean supportsDifferentTableCorrelationNames() { return false; }
  public boolean supportsExpressionsInOrderBy() { return true; }
  public boolean supportsOrderByUnrelated() { return true; }
  public boolean supportsGroupBy() { return true; }
  public boolean supportsGroupByUnrelated() { return true; }
  public boolean supportsGroupByBeyondSelect() { return true; }
  public boolean supportsLikeEscapeClause() { return true; }
  public boolean supportsNonNullableColumns() { return true; }
  public boolean supportsMinimumSQLGrammar() { return true; }
  public boolean supportsCoreSQLGrammar() { return true; }
  /**
   * Minimum and core SQL grammar and ANSI-92 entry level are claimed; extended grammar,
   * intermediate and full are not.
   */
  public boolean supportsExtendedSQLGrammar() { return false; }
  public boolean supportsANSI92EntryLevelSQL() { return true; }
  public boolean supportsANSI92IntermediateSQL() { return false; }
  public boolean supportsANSI92FullSQL() { return false; }
  public boolean supportsIntegrityEnhancementFacility() { return false; }
  public boolean supportsOuterJoins() { return true; }
  /**
   * All three outer join answers are true, full outer joins included.
   */
  public boolean supportsFullOuterJoins() { return true; }
  public boolean supportsLimitedOuterJoins() { return true; }
  /**
   * Schemas and catalogs are both reported usable in every kind of statement listed here.
   */
  public boolean supportsSchemasInDataManipulation() { return true; }
  public boolean supportsSchemasInProcedureCalls() { return true; }
  public boolean supportsSchemasInTableDefinitions() { return true; }
  public boolean supportsSchemasInIndexDefinitions() { return true; }
  public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
  public boolean supportsCatalogsInDataManipulation() { return true; }
  public boolean supportsCatalogsInProcedureCalls() { return true; }
  public boolean supportsCatalogsInTableDefinitions() { return true; }
  public boolean supportsCatalogsInIndexDefinitions() { return true; }
  public boolean supportsCatalogsInPrivilegeDefinitions() { return true; }
  /**
   * Every subquery form, correlated ones included, is reported supported, as are UNION and UNION
   * ALL.
   */
  public boolean supportsSubqueriesInComparisons() { return true; }
  public boolean supportsSubqueriesInExists() { return true; }
  public boolean supportsSubqueriesInIns() { return true; }
  public boolean supportsSubqueriesInQuantifieds() { return true; }
  public boolean supportsCorrelatedSubqueries() { return true; }
  public boolean supportsUnion() { return true; }
  public boolean supportsUnionAll() { return true; }

  // JDBC 4.x methods this driver framework never offered.
  public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * unwrap and isWrapperFor also throw, so callers cannot reach the implementation object through
   * this interface.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
