package com.lansadex.jdbcx.base;

import com.lansadex.jdbcspy.SpyLoggerForDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import javax.sql.PooledConnection;

/**
 * The spy logging of the data sources: the logger is passed around as an Object.
 */
public class BaseLog
{
  BaseLog()
  {
  }

  /**
   * The logger writes to the data source's log writer, or else to DriverManager's.
   */
  static Object GetSpyLoggerForDataSource(BaseDataSource ds, String spyAttributes)
  {
    PrintWriter writer;
    // A data source that cannot give its writer is treated like one without a writer.
    try
    {
      writer = ds.getLogWriter();
    }
    catch (SQLException e)
    {
      writer = null;
    }
    // With neither writer set, the logger gets null and writes nothing.
    return new SpyLoggerForDataSource(writer != null ? writer : DriverManager.getLogWriter());
  }

  /**
   * spyLogger must come from GetSpyLoggerForDataSource; anything else fails the cast.
   */
  static void Println(Object spyLogger, String text)
  {
    ((SpyLoggerForDataSource) spyLogger).println(text);
  }

  static SQLException GetSqlException(Object spyLogger, SQLException e)
  {
    return ((SpyLoggerForDataSource) spyLogger).logException(e);
  }

  static Connection GetSpyConnection(Connection c, Object spyLogger)
  {
    return (Connection) ((SpyLoggerForDataSource) spyLogger).spy(c, Connection.class);
  }

  static PooledConnection GetSpyPooledConnection(PooledConnection pc, Object spyLogger)
  {
    return (PooledConnection) ((SpyLoggerForDataSource) spyLogger).spy(pc, PooledConnection.class);
  }
}
