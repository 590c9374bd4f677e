package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * Parses jdbc:lansadex:<root>:[//host[:port]][;name=value]... into properties; the root matches
 * without regard to case. host goes to serverName, port to portNumber; any property name is taken.
 */
public class BaseURLParser {
  protected BaseURLParser() {
  }

  /** Returns false when the URL is not of this form; props may then hold part of it. */
  public boolean parse(String rootName, String url, BaseConnectionProperties props) throws SQLException {
    String prefix = "jdbc:lansadex:" + rootName + ":";
    if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length()))
      return false;
    // Limit -1 keeps trailing empty parts, which the loop accepts, so a URL ending in ";" still
    // parses.
    String[] parts = url.substring(prefix.length()).split(";", -1);
    String server = parts[0];
    if (server.length() > 0) {
      if (!server.startsWith("//"))
        return false;
      // A leading blank is allowed: alternateServers "(h1:1433, h2:1433)" yields " h2:1433".
      server = server.substring(2).trim();
      // "//db1:1433" gives serverName db1 and portNumber "1433". The port text is stored
      // unchecked, and "//:1433" sets only the port.
      int colon = server.indexOf(':');
      if (colon >= 0) {
        props.put("portNumber", server.substring(colon + 1));
        server = server.substring(0, colon);
      }
      if (server.length() > 0)
        props.put("serverName", server);
    }
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      // Names are trimmed, values kept as written. "=x" with no name, or a non-blank part without
      // "=", fails the parse.
      if (eq > 0)
        props.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
      else if (parts[i].trim().length() > 0)
        return false;
    }
    return true;
  }
}
