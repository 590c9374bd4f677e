/*
 * Wraps an XAConnection so that each call goes through a logging proxy from the data source's spy
 * logger and is then forwarded. Objects returned from those calls are wrapped by the logger as
 * well.
 */
package com.lansadex.jdbcspy;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * An XAConnection that writes the calls made on it, and on the objects it hands out, to the spy
 * logger of its data source.
 */
public class SpyXAConnection implements XAConnection
{
  private final XAConnection xaConnection;
  private final SpyLoggerForDataSource logger;

  public SpyXAConnection(XAConnection connection, SpyLoggerForDataSource logger)
  {
    this.xaConnection = connection;
    this.logger = logger;
  }

  /**
   * Builds a new proxy on every call instead of keeping one, so each forwarded call is logged on
   * its own.
   */
  private XAConnection spied()
  {
    return (XAConnection) logger.spy(xaConnection, XAConnection.class);
  }

  /**
   * The XAResource returned here comes from the proxy, and because its interface type is in javax,
   * the logger wraps it in a logging proxy too.
   */
  public XAResource getXAResource() throws SQLException { return spied().getXAResource(); }
  /**
   * The returned Connection is a java.sql interface, so calls made on it are also logged.
   */
  public Connection getConnection() throws SQLException { return spied().getConnection(); }
  public void close() throws SQLException { spied().close(); }
  /**
   * Listeners are passed through unwrapped, and the registration call itself is logged.
   */
  public void addConnectionEventListener(ConnectionEventListener l) { spied().addConnectionEventListener(l); }
  public void removeConnectionEventListener(ConnectionEventListener l) { spied().removeConnectionEventListener(l); }
  public void addStatementEventListener(StatementEventListener l) { spied().addStatementEventListener(l); }
  public void removeStatementEventListener(StatementEventListener l) { spied().removeStatementEventListener(l); }
}
