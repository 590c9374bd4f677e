/*
 * Reports an integer length for each of the four client-information values ExtConnection exposes,
 * with any read able to throw SQLException.
 */
package com.lansadex.jdbc.extensions;

import java.sql.SQLException;

public interface ExtDatabaseMetaData
{
    public static final String footprint = "$Revision:   1.0.1.0  $";

    public int getClientApplicationNameLength() throws SQLException;

    public int getClientHostNameLength() throws SQLException;

    public int getClientUserLength() throws SQLException;

    public int getClientAccountingInfoLength() throws SQLException;
}
