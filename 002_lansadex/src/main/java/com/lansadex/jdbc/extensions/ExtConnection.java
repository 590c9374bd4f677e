/*
 * Declares client-information properties a connection can carry: application name, host name, user
 * and accounting info. Each is set and read as a string through a matching setter and getter.
 */
package com.lansadex.jdbc.extensions;

import java.sql.SQLException;

public interface ExtConnection
{
    public static final String footprint = "$Revision:   1.0.1.0  $";

    /**
     * Every accessor may throw SQLException, so callers must handle failure even for plain string
     * properties.
     */
    public void setClientApplicationName(String value) throws SQLException;

    public String getClientApplicationName() throws SQLException;

    public void setClientHostName(String value) throws SQLException;

    public String getClientHostName() throws SQLException;

    public void setClientUser(String value) throws SQLException;

    public String getClientUser() throws SQLException;

    public void setClientAccountingInfo(String value) throws SQLException;

    public String getClientAccountingInfo() throws SQLException;
}
