/*
 * Checks BaseURLParser against declared property defaults: URL values override defaults, names
 * match without regard to case, and malformed or foreign URLs make parse return false. Also checks
 * that copy gives an independent object and that a required property without a value fails
 * validation.
 */
package com.lansadex.jdbc.base;

import static org.junit.Assert.*;

import java.sql.SQLException;
import org.junit.Test;

public class BaseURLParserTest {
  private BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();

  private BaseConnectionProperties parse(String url) throws SQLException {
    // serverName is required with an empty default, while port and database have defaults that a
    // URL may override.
    infos.put("serverName", "", "", null, true);
    infos.put("portNumber", "", "1433", null, false);
    infos.put("databaseName", "", "master", null, false);
    BaseConnectionProperties p = new BaseConnectionProperties();
    p.putDefaults(infos);
    return new BaseURLParser().parse("SQLServer", url, p) ? p : null;
  }

  @Test
  public void urlOverridesDefaults() throws SQLException {
    // Subprotocol case, a space before the host, an empty pair and an undeclared name are all
    // accepted, and only the first = splits a pair, so the value keeps a=b.
    BaseConnectionProperties p = parse("JDBC:lansadex:sqlserver:// h1:1444;DatabaseName=db;;undeclared=a=b");
    assertEquals("h1", p.get("serverName"));
    assertEquals("1444", p.get("portNumber"));
    assertEquals("db", p.get("databasename"));
    assertEquals("a=b", p.get("Undeclared"));
    p = parse("jdbc:lansadex:SQLServer:;user=u");
    assertEquals("", p.get("serverName"));
    assertEquals("1433", p.get("portNumber"));
    assertEquals("master", p.get("databaseName"));
    assertEquals("u", p.get("user"));
  }

  @Test
  public void rejectsOtherForms() throws SQLException {
    // Rejected in turn: another vendor prefix, another driver name, a host without //, and a pair
    // without =.
    assertNull(parse("jdbc:other:SQLServer://h1"));
    assertNull(parse("jdbc:lansadex:Oracle://h1"));
    assertNull(parse("jdbc:lansadex:SQLServer:h1"));
    assertNull(parse("jdbc:lansadex:SQLServer://h1;novalue"));
  }

  @Test
  public void copyAndRequiredProperties() throws SQLException {
    BaseConnectionProperties p = parse("jdbc:lansadex:SQLServer:");
    BaseConnectionProperties c = p.copy();
    // Changing the copy leaves the original untouched.
    c.put("portNumber", "1");
    assertEquals("1433", p.get("portNumber"));
    try {
      p.validateRequiredProps(infos, new BaseExceptions("Test"));
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage().endsWith("The required property serverName has no value."));
    }
    c.put("serverName", "h");
    c.validateRequiredProps(infos, new BaseExceptions("Test"));
  }
}
