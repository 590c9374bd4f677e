package com.lansadex.jdbc.test;

import static org.junit.Assert.*;

import org.junit.Test;

public class DriverTest {
  @Test
  public void acceptsOwnRootOnly() throws Exception {
    TestDriver d = new TestDriver();
    assertTrue(d.acceptsURL("jdbc:lansadex:TEST://h:1;a=b"));
    assertFalse(d.acceptsURL("jdbc:lansadex:SQLServer://h"));
    assertNull(d.connect("jdbc:other:test://h", null));
  }
}
