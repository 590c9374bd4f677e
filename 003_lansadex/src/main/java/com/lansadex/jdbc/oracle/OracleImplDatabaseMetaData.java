package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;

public class OracleImplDatabaseMetaData extends BaseImplDatabaseMetaData {
    private OracleImplConnection implConn;

    public OracleImplDatabaseMetaData(OracleImplConnection connection) {
        implConn = connection;
    }

    public String getDatabaseProductName() throws SQLException {
        return "Oracle";
    }

    // the OVERSION banner
    public String getDatabaseProductVersion() throws SQLException {
        return implConn.serverVersion;
    }
}
