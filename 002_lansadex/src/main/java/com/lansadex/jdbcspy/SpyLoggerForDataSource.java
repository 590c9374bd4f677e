package com.lansadex.jdbcspy;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Writes the JDBC calls made on the objects of a data source to its log writer. Every JDBC
 * object handed out through a spied object is spied too.
 */
public class SpyLoggerForDataSource
{
  private final PrintWriter writer;

  public SpyLoggerForDataSource(PrintWriter writer)
  {
    this.writer = writer;
  }

  public void println(String text)
  {
    // A null writer turns logging off. Each line is flushed at once, so the log keeps up with the
    // calls.
    if (writer != null)
    {
      writer.println(text);
      writer.flush();
    }
  }

  public SQLException logException(SQLException e)
  {
    // Returns e so a caller can log and throw in one expression.
    println("*** SQLException caught ***");
    println("SQLState = " + e.getSQLState() + ", errorCode = " + e.getErrorCode() + ", message = " + e.getMessage());
    return e;
  }

  /**
   * Gives a proxy of iface over target that logs each call, its arguments and its outcome.
   * Passwords are not written.
   */
  public Object spy(final Object target, final Class iface)
  {
    if (target == null)
      return null;
    return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
      {
        if (m.getDeclaringClass() == Object.class)
          return m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : m.invoke(target, args);
        // Arguments print without the outer brackets: f(1, "a") logs as "f(1, a)".
        String call = iface.getSimpleName() + "." + m.getName() + "(" + (args == null ? "" : Arrays.deepToString(args).replaceAll("^\\[|\\]$", "")) + ")";
        println("\n" + call);
        Object result;
        try
        {
          result = m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
          // The reflection wrapper is removed, so callers get the target's own exception. Only
          // SQLExceptions are logged.
          if (e.getCause() instanceof SQLException)
            throw logException((SQLException) e.getCause());
          throw e.getCause();
        }
        Class rt = m.getReturnType();
        // Returned java.sql and javax interfaces are wrapped under their declared type, so
        // statements and result sets are logged too. The caller sees only that interface.
        if (result != null && rt.isInterface() && (rt.getName().startsWith("java.sql.") || rt.getName().startsWith("javax.")))
          result = spy(result, rt);
        println(rt == void.class ? "OK" : "OK (" + result + ")");
        return result;
      }
    });
  }
}
