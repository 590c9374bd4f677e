/*
 * Supplies the SQL Server parts of a base connection. It declares the connection properties and
 * creates the implementation connection, metadata object and escape translator. It builds DTC
 * requests on the implementation connection's stream. It also keeps two fixed-size stacks of spare
 * implementation result set objects for reuse. createImplConnection must run before
 * createTDSDTCRequest, because the request reuses the conn, reader and writer of the
 * implConnection field set there.
 */
package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseDriverPropertyInfos;
import com.lansadex.jdbc.base.BaseEscapeTranslator;
import com.lansadex.jdbc.base.BaseImplConnection;
import com.lansadex.jdbc.base.BaseImplDatabaseMetaData;
import com.lansadex.jdbc.sqlserver.tds.TDSDTCRequest;

import java.sql.SQLException;

public final class SQLServerConnection extends BaseConnection
{
	private static String footprint = "$Revision:   3.35.1.1  $";

	/**
	 * Set only by createImplConnection; stays null until then.
	 */
	public SQLServerImplConnection implConnection = null;

	SQLServerImplDatabaseMetaData databaseMetaData = null;

	/**
	 * Index of the top filled slot in each cache stack; -1 means the stack is empty.
	 */
	private int implResultSetCacheIndex = -1;
	private int implResultSetServerSideCursorCacheIndex = -1;
	private final int IMPL_RESULT_SET_CACHE_SIZE = 32;
	private SQLServerImplResultSet implResultSetCache[] = new SQLServerImplResultSet[IMPL_RESULT_SET_CACHE_SIZE];
	private SQLServerImplResultSetServerSideCursor implResultSetServerSideCursorCache[] = new SQLServerImplResultSetServerSideCursor[IMPL_RESULT_SET_CACHE_SIZE];
	public StringBuffer stringBufferForConversion = new StringBuffer(50);

	public boolean distributedTransactionCompleted = false;

	/**
	 * For each entry the arguments are name, description, default value, allowed values (null when
	 * any value is accepted) and a final flag that is true only for serverName.
	 */
	protected void getImplPropertyInfo(BaseDriverPropertyInfos properties)
	{
		properties.put("user", "Login ID", "", null, false);
		properties.put("password", "Login Password", "", null, false);
		properties.put("databaseName", "Database name", "", null, false);
		properties.put("serverName", "Server name", "", null, true);
		properties.put("portNumber", "Port number", "1433", null, false);
		properties.put("selectMethod", "Select Method", "direct", new String[] { "cursor", "direct" }, false);
		String[] boolOptions = { "false", "true" };
		properties.put("sendStringParametersAsUnicode", "Send UCS2 String Parameters As Unicode", "true", boolOptions, false);
		properties.put("useServerSideUpdatableCursors", "Use SQLServer native cursors for result set updatabality", "false", boolOptions, false);

		properties.put("programName", "Name of the application program", "", null, false);
		properties.put("hostProcess", "Workstation process ID number", "0", null, false);
		properties.put("netAddress", "Workstation's network interface card address", "000000000000", null, false);
		properties.put("WSID", "Workstation's ID", "", null, false);
		properties.put("codePageOverride","Code page override", "", null, false);
		properties.put("alwaysReportTriggerResults", "Always Report Trigger Results", "false", boolOptions, false);

		properties.put("receiveStringParameterType", "Receive string parameter type", "nvarchar", new String[] { "varchar", "nvarchar", "describe" }, false);
		properties.put("authenticationMethod", "Authentication method used to connect", "auto", new String[] { "auto", "Kerberos", "NTLM", "UserIdPassword", "type4", "type2", "none" }, false);
		properties.put("packetSize", "Packet size", "-1", null, false);
		properties.put("enableCancelTimeout", "Enable Cancel Timeout", "false", null, false);
		properties.put("snapshotSerializable", "Determines the meaning of the TRANSACTION_SERIALIZABLE transaction isolation level", "false", null, false);
		properties.put("transactionMode", "Transaction mode when autocommit is off", "implicit", new String[] { "implicit", "explicit" }, false);
		properties.put("describeParameters", "Determines how string parameters are sent to the server", "noDescribe", new String[] { "describeIfString", "noDescribe" }, false);

		properties.put("encryptionMethod","Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server."
								,"NoEncryption",new String[] { "NoEncryption", "SSL", "RequestSSL", "LoginSSL" }, false);
		properties.put("trustStore","An override of javax.net.ssl.trustStore","",null,false);
    	properties.put("trustStorePassword","An override of javax.net.ssl.trustStorePassword","",null,false);
    	properties.put("validateServerCertificate","Specifies whether the driver will validate the server certificate returned by the database server.","true",null,false);
		properties.put("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", "", null, false);
		properties.put("XMLDescribeType", "Specify whether the driver describes XML columns as LONGVARCHAR or LONGVARBINARY", "LONGVARCHAR", new String[] { "LONGVARCHAR", "LONGVARBINARY" }, false);
   	properties.put("longDataCacheSize", "Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data", "2048", null, false);
	}

	protected BaseImplConnection createImplConnection(BaseConnectionProperties properties)
	{
		implConnection = new SQLServerImplConnection(this);
		return implConnection;
	}

	public BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties properties) throws SQLException
	{
		// Created on the first call and reused afterwards, so properties passed on later calls are
		// ignored.
		if( databaseMetaData == null )
			databaseMetaData = new SQLServerImplDatabaseMetaData(properties);
		return databaseMetaData;
	}

	public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
		return new SQLServerEscapeTranslator(this);
	}

	public TDSDTCRequest createTDSDTCRequest()
	{
		// The DTC request shares the implementation connection's socket wrapper, reader and writer
		// rather than opening its own.
		return new TDSDTCRequest(implConnection.conn,implConnection.reader,implConnection.writer);
	}

	/**
	 * Pops the most recently cached object, or returns null when the stack is empty so the caller
	 * must build one. For example, after two puts the index is 1, so a get returns slot 1 and
	 * leaves the index at 0.
	 */
	public SQLServerImplResultSet getImplResultSet()
	{
		SQLServerImplResultSet rs = null;
		if( implResultSetCacheIndex >= 0 )
			rs = implResultSetCache[implResultSetCacheIndex--];
		return rs;
	}

	public void putImplResultSet(SQLServerImplResultSet rs)
	{
		// Pushes only while fewer than 32 objects are held; once the index reaches 31, the object
		// passed in is not kept.
		if( implResultSetCacheIndex < (IMPL_RESULT_SET_CACHE_SIZE -1 ) )
			implResultSetCache[++implResultSetCacheIndex] = rs;
	}

	/**
	 * Same stack behaviour as getImplResultSet, but for server-side cursor result sets with their
	 * own index.
	 */
	public SQLServerImplResultSetServerSideCursor getImplResultSetServerSideCursor()
	{
		SQLServerImplResultSetServerSideCursor rs = null;
		if( implResultSetServerSideCursorCacheIndex >= 0 )
			rs = implResultSetServerSideCursorCache[implResultSetServerSideCursorCacheIndex--];
		return rs;
	}

	public void putImplResultSetServerSideCursor(SQLServerImplResultSetServerSideCursor rs)
	{
		// Shares the 32-slot limit of the plain result set cache; an object offered when full is
		// not kept.
		if( implResultSetServerSideCursorCacheIndex < (IMPL_RESULT_SET_CACHE_SIZE -1 ) )
			implResultSetServerSideCursorCache[++implResultSetServerSideCursorCacheIndex] = rs;
	}
}
