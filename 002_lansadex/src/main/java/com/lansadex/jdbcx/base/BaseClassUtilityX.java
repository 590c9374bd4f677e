/*
 * Adapts inherited BaseClassUtility lookups to data sources: a data source's string form yields a
 * root name, which then selects a connection.
 */
package com.lansadex.jdbcx.base;

import com.lansadex.jdbc.base.BaseClassUtility;
import com.lansadex.jdbc.base.BaseConnection;

class BaseClassUtilityX extends BaseClassUtility
{
    private static String footprint = "$Revision:   3.0.5.0  $";

    protected static String getRootName(BaseDataSource ds)
    {
        // Depends on toString, so changing a data source's toString changes which connection
        // getConnection finds.
        return BaseClassUtility.getRootName(ds.toString(), "DataSource");
    }

    protected static BaseConnection getConnection(BaseDataSource ds)
    {
        return BaseClassUtility.getConnection(getRootName(ds));
    }
}
