package com.lansadex.jdbc.base;

/**
 * Root names ("SQLServer" from SQLServerConnection) and the classes found by them:
 * com.lansadex.jdbc.<root lower>.<Root>Connection and, if present, <Root>URLParser.
 */
public class BaseClassUtility {
  protected BaseClassUtility() {
  }

  public static boolean exposeCtsIncompatibleOptions() {
    return false;
  }

  /** For a connection or a driver object. */
  public static String getRootName(Object o) {
    return getRootName(o.getClass().getName(), o instanceof BaseDriver ? "Driver" : "Connection");
  }

  /** Strips package, "@hash" of a toString() text and the suffix. */
  public static String getRootName(String className, String suffix) {
    // "com.lansadex.jdbc.sqlserver.SQLServerConnection@1b6d" with suffix "Connection" gives
    // "SQLServer". A name without the suffix is returned whole.
    int at = className.indexOf('@');
    String name = at < 0 ? className : className.substring(0, at);
    name = name.substring(name.lastIndexOf('.') + 1);
    return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
  }

  public static BaseURLParser getURLParser(String rootName) {
    try {
      // Any failure, including an absent class, falls back to the base parser.
      return (BaseURLParser) load(rootName, "URLParser");
    } catch (Exception e) {
      return new BaseURLParser();
    }
  }

  public static BaseConnection getConnection(String rootName) {
    try {
      // A root without a Connection class is an error, wrapped as IllegalStateException.
      return (BaseConnection) load(rootName, "Connection");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object load(String rootName, String suffix) throws Exception {
    // Needs an accessible no-argument constructor. Root "SQLServer" loads
    // com.lansadex.jdbc.sqlserver.SQLServerConnection.
    return Class.forName("com.lansadex.jdbc." + rootName.toLowerCase() + "." + rootName + suffix).getDeclaredConstructor().newInstance();
  }
}
