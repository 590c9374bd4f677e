package com.lansadex.jdbcx.base;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseExceptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection for a connection pool. getConnection hands out a logical handle over it;
 * closing the handle resets the physical connection and tells the listeners it is free again.
 */
public class BasePooledConnection implements PooledConnection
{
  protected BaseConnection connection;
  protected BaseExceptions exceptions;
  private final Vector listeners = new Vector();
  private Handle handle;

  public BasePooledConnection(BaseConnection connection, BaseExceptions exceptions) throws SQLException
  {
    this.connection = connection;
    this.exceptions = exceptions;
  }

  /**
   * A new handle closes the one handed out before it.
   */
  public synchronized Connection getConnection() throws SQLException
  {
    if (connection == null)
      throw exceptions.getException(6009);
    // The earlier handle is only marked closed: it gets no reset and no connectionClosed event,
    // and its proxy throws 6009 from then on.
    if (handle != null)
      handle.doClose();
    handle = new Handle();
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, handle);
  }

  public synchronized void close() throws SQLException
  {
    // A second close does nothing. Afterwards getConnection and every open handle throw 6009.
    if (connection != null)
    {
      closePhysical();
      connection = null;
    }
  }

  protected void closePhysical() throws SQLException
  {
    connection.close();
  }

  /**
   * Called when the application closes its handle: the physical connection gets its settings back.
   */
  protected void resetPhysical() throws SQLException
  {
    connection.reset();
  }

  public void addConnectionEventListener(ConnectionEventListener listener) { listeners.addElement(listener); }

  public void removeConnectionEventListener(ConnectionEventListener listener) { listeners.removeElement(listener); }

  private void fire(SQLException e)
  {
    ConnectionEvent event = new ConnectionEvent(this, e);
    // Listeners are copied first, so one that adds or removes listeners while handling the event
    // does not disturb the loop.
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++)
    {
      // A null exception means a handle was closed; otherwise it reports a connection error.
      if (e == null)
        ((ConnectionEventListener) all[i]).connectionClosed(event);
      else
        ((ConnectionEventListener) all[i]).connectionErrorOccurred(event);
    }
  }

  /**
   * The logical connection: every call goes to the physical connection until the handle closes.
   * An error whose SQLState is of class 08 (connection exception) is reported to the listeners.
   */
  private class Handle implements InvocationHandler, BaseDependent
  {
    private boolean closed;

    public void doClose()
    {
      closed = true;
    }

    /**
     * The physical connection behind the handle, null once the pooled connection is closed.
     */
    public Object realObject()
    {
      return connection;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String name = m.getName();
      if (m.getDeclaringClass() == Object.class)
        return name.equals("equals") ? Boolean.valueOf(proxy == args[0]) : m.invoke(this, args);
      synchronized (BasePooledConnection.this)
      {
        // isClosed on a closed handle answers true instead of throwing.
        if (name.equals("isClosed") && closed)
          return Boolean.TRUE;
        if (name.equals("close"))
        {
          // Order matters: the handle is dropped so getConnection won't close it again, then the
          // connection is reset, and only then are listeners told it is free. If the reset throws,
          // no event fires and the handle stays closed.
          if (!closed)
          {
            doClose();
            handle = null;
            resetPhysical();
            fire(null);
          }
          return null;
        }
        if (closed || connection == null)
          throw exceptions.getException(6009);
      }
      // The physical call runs outside the lock, so getConnection and close are not held up by a
      // long call.
      try
      {
        return m.invoke(connection, args);
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getCause();
        // Only class 08 errors reach the listeners; every error is still thrown to the caller.
        if (t instanceof SQLException && ((SQLException) t).getSQLState() != null && ((SQLException) t).getSQLState().startsWith("08"))
          fire((SQLException) t);
        throw t;
      }
    }
  }

  // JDBC 4.x methods this driver framework never offered.
  public void addStatementEventListener(StatementEventListener listener) { }
  public void removeStatementEventListener(StatementEventListener listener) { }
}
