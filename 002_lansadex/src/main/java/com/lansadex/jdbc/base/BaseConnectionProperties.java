/*
 * Holds connection properties as one name-to-value map that ignores case. putDefaults layers in
 * driver defaults, copy gives an independent map holding the same strings, and
 * validateRequiredProps checks required entries once the values are set.
 */
package com.lansadex.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.TreeMap;

/**
 * Connection property values by name; names match without regard to case. Absent names give null.
 */
public class BaseConnectionProperties {
  /**
   * With CASE_INSENSITIVE_ORDER, putting "USER" after "user" replaces the single entry rather than
   * adding a second.
   */
  private final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public String get(String name) {
    return values.get(name);
  }

  public void put(String name, String value) {
    values.put(name, value);
  }

  public void putAll(BaseConnectionProperties props) {
    values.putAll(props.values);
  }

  public BaseConnectionProperties copy() {
    BaseConnectionProperties props = new BaseConnectionProperties();
    props.putAll(this);
    return props;
  }

  public void putDefaults(BaseDriverPropertyInfos infos) {
    // Infos with a null value are skipped; the rest overwrite any value already present.
    for (DriverPropertyInfo info : infos)
      if (info.value != null)
        put(info.name, info.value);
  }

  /** A required property must have a non-empty value (6102). */
  public void validateRequiredProps(BaseDriverPropertyInfos infos, BaseExceptions exceptions) throws SQLException {
    for (DriverPropertyInfo info : infos) {
      String value = get(info.name);
      if (info.required && (value == null || value.length() == 0))
        throw exceptions.getException(6102, new String[] { info.name });
    }
  }
}
