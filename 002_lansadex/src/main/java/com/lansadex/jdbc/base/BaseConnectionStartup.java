package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * Login timeout: runs BaseConnection.connect() in a thread and waits up to timeout seconds. On
 * expiry the connection is marked timed out (connect makes no further attempts) and 1029 is thrown.
 */
public class BaseConnectionStartup {
  public BaseConnectionStartup(final BaseConnection connection, int timeout, BaseExceptions exceptions) throws SQLException {
    final Throwable[] failure = new Throwable[1];
    Thread thread = new Thread(() -> {
      try {
        connection.connect();
      } catch (Throwable t) {
        failure[0] = t;
      }
    }, "lansadex connect");
    // Daemon, so a connect still hanging after expiry cannot keep the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
    try {
      // Thread.join(0) waits without limit, so a timeout of 0 means no limit.
      thread.join(timeout * 1000L);
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the wait ends early; a connect still running then gives
      // 1029.
      Thread.currentThread().interrupt();
    }
    if (thread.isAlive()) {
      connection.setTimedOut();
      throw exceptions.getException(1029);
    }
    if (failure[0] instanceof SQLException)
      throw (SQLException) failure[0];
    if (failure[0] instanceof RuntimeException)
      throw (RuntimeException) failure[0];
    if (failure[0] != null)
      throw (Error) failure[0];
  }
}
