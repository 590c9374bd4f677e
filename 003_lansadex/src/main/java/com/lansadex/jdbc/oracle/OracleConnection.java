/*
 * Oracle specialisation of BaseConnection. It supplies the connection properties the driver
 * advertises and builds the Oracle implementation objects. createImplConnection creates the
 * OracleImplConnection and keeps it in oic. createImplDatabaseMetaData and createEscapeTranslator
 * both pass oic to their constructors, so they depend on createImplConnection having run first;
 * before that, oic is still null. It also reports that its batch behaviour is not JDBC compliant.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseDriverPropertyInfos;
import com.lansadex.jdbc.base.BaseEscapeTranslator;
import com.lansadex.jdbc.base.BaseImplConnection;
import com.lansadex.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

public class OracleConnection extends BaseConnection {
    private static String footprint = "$Revision:   3.28.1.0  $";
    /**
     * Holds the last metadata object created by createImplDatabaseMetaData; it stays null until
     * that method runs.
     */
    public OracleImplDatabaseMetaData oidm = null;
    /**
     * Shared by the metadata and escape-translator factories. It is null until
     * createImplConnection has run.
     */
    public OracleImplConnection oic = null;

    // added Oracle specific properties

    protected void getImplPropertyInfo(BaseDriverPropertyInfos dpi) {
        // Each entry gives the property name, a description, its default as a string and, when not
        // null, the fixed list of accepted values. All entries here pass false as the last
        // argument.
        dpi.put("user", "Oracle user", "", null, false);
        dpi.put("password", "Oracle Password", "", null, false);
        dpi.put("serverName", "Database Server Host Name", "", null, false);
        // The only entry here with a non-empty numeric default; 1521 is the usual Oracle listener
        // port.
        dpi.put("portNumber", "Database Server Port Number", "1521", null, false);
        dpi.put("SID", "Oracle SID", "", null, false);
        /* REFCURSORS returned as multiple result sets (otherwise one result set)*/
        dpi.put("refCursorSupport", "REFCURSOR variables returned as multiple result sets", "true", null, false);
        /*turn on to fetch TIMESTAMP WITH TIMEZONES values as timestamps (as strings otherwise)*/
        dpi.put("FetchTSWTZasTimestamp", "turn on to fetch TIMESTAMP WITH TIMEZONES values as timestamps", "false", null, false);
        /*return (proc)column and Indexinfo for synonyms (slower)*/
        dpi.put("CatalogIncludesSynonyms", "return (proc)column and Indexinfo for synonyms (slower)", "true", null,
                false);
        /*integer bitmask configuring the DatabaseMetadata catalog resultsets*/
        dpi.put("CatalogOptions", "integer bitmask configuring the DatabaseMetadata catalog resultsets", "2", null,
                false);
        // serviceName, SID and the TNSNames pair are separate ways to name the target database,
        // and all of them default to empty.
        dpi.put("serviceName", "Oracle service name", "", null, false);
        dpi.put("TNSNamesFile",
                "Fully qualified path of the file containing TNS name information. Typically, this file is named TNSNAMES.ORA",
                "", null, false);
        dpi.put("TNSServerName", "The name of the entry within the TNSNamesFile to be used for connection information",
                "", null, false);
        // An empty default means no code page override is given.
        dpi.put("codePageOverride", "Code page override", "", null, false);
        dpi.put("enableCancelTimeout", "Enable Cancel Timeout", "false", null, false);
        // Boolean-like properties such as this one are plain strings defaulting to "false" or
        // "true", with no list of choices.
        dpi.put("sendFloatParametersAsString",
                "Indicates whether float/real/double parameters are to be sent to the server in string format",
                "false", null, false);
        dpi.put("supportLinks", "Indicates whether the application intends to use Oracle database links", "false", null,
                false);
        // One of the few properties limited to a list: only "1" or "2" are offered, and the
        // default is "1".
        dpi.put("wireProtocolMode",
                "Indicates whether the driver should optimize for repeating result set data (2) or non-repeating result set data (1)",
                "1", new String[]{"1", "2"}, false);
        // The empty string is itself one of the listed choices and is the default.
        dpi.put("serverType",
                "Determines whether a connection is established to a dedicated or shared server process", "",
                new String[]{"", "dedicated", "shared"}, false);
        // The default "auto" is one of eight listed authentication choices.
        dpi.put("authenticationMethod", "Authentication method used to connect", "auto",
                new String[]{"auto", "kerberos", "kerberosUIDPassword", "type2", "ntlm", "client", "UserIdPassword",
                        "none"}, false);
        // Empty by default, or one of the two listed system roles.
        dpi.put("sysLoginRole", "System login role for specified user", "", new String[]{"", "SYSDBA", "SYSOPER"},
                false);
        // The default "serverDefault" is one of the five listed commit modes.
        dpi.put("commitBehavior",
                "Controls the way redo information is written to the redo logs during the commit operation.",
                "serverDefault",
                new String[]{"serverDefault", "waitImmediate", "waitBatch", "noWaitImmediate", "noWaitBatch"}, false);
        // Only two values are offered, and the default is "NoEncryption"; the keyStore and
        // trustStore entries below describe the settings used for SSL.
        dpi.put("encryptionMethod",
                "Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.",
                "NoEncryption", new String[]{"NoEncryption", "SSL"}, false);
        // The key store location and its two passwords all default to empty.
        dpi.put("keyStore", "The location of the key store used for SSL client authentication", "", null, false);
        dpi.put("keyStorePassword", "The password needed to access the contents of the key store", "", null, false);
        dpi.put("keyPassword", "The password of the key in the key store used for SSL client authentication", "", null,
                false);
        // The trust store location and its password also default to empty.
        dpi.put("trustStore", "The location of the trust store used for SSL server authentication", "", null, false);
        dpi.put("trustStorePassword", "The password needed to access the contents of the trust store", "", null, false);
        // Certificate validation defaults to "true"; hostNameInCertificate below defaults to
        // empty.
        dpi.put("validateServerCertificate",
                "Specifies whether the driver will validate the server certificate returned by the database server.",
                "true", null, false);
        dpi.put("hostNameInCertificate",
                "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.",
                "", null, false);
    }

    //	 BaseConnection overrides - information properties

    // Oracle batch is not JDBC compliant
    public boolean getBatchIsJDBCCompliant() {
        return false;
    }

    //	 BaseConnection overrides

    public com.lansadex.jdbc.base.BaseImplDatabaseMetaData createImplDatabaseMetaData(BaseConnectionProperties properties) throws SQLException {
        // The new metadata object is also kept in oidm. It is built from oic, so
        // createImplConnection must already have run.
        oidm = new OracleImplDatabaseMetaData(oic);
        return oidm;
    }

    //	 Creators for Impl objects

    protected BaseImplConnection createImplConnection(BaseConnectionProperties properties) throws SQLException {
        // The new implementation connection is kept in oic before it is returned, so later factory
        // calls on this object share it.
        oic = new OracleImplConnection(this);
        return oic;
    }

    // miscellaneous

    public BaseEscapeTranslator createEscapeTranslator() throws SQLException {
        // Returns a new translator on each call, bound to the current oic.
        return new OracleEscapeTranslator(oic);
    }
}
