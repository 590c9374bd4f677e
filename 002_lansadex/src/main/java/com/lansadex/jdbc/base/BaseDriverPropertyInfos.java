package com.lansadex.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;

/**
 * The declared connection properties in the order declared; each value holds the default.
 */
public class BaseDriverPropertyInfos extends ArrayList<DriverPropertyInfo> {
  /**
   * Appends without checking the name, so a name put twice is listed twice; call order is the
   * order getPropertyInfo reports.
   */
  public void put(String name, String description, String defaultValue, String[] choices, boolean required) {
    DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
    info.description = description;
    info.choices = choices;
    info.required = required;
    add(info);
  }
}
