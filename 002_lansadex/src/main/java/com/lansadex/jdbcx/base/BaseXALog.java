/*
 * Extends the base logging helpers with a factory that wraps an XAConnection in a SpyXAConnection,
 * casting the untyped logger argument to SpyLoggerForDataSource.
 */
package com.lansadex.jdbcx.base;

import com.lansadex.jdbcspy.SpyLoggerForDataSource;
import com.lansadex.jdbcspy.SpyXAConnection;

import javax.sql.XAConnection;

class BaseXALog extends BaseLog
{
  private static final String footprint = "$Revision:   3.1.5.0  $";

  static XAConnection GetSpyXAConnection (XAConnection baseXAConnection,
   Object spyLoggerForDataSource)
  {
    return new SpyXAConnection (baseXAConnection,
            (SpyLoggerForDataSource) spyLoggerForDataSource);
  }

}  // End class.
