package com.lansadex.jdbc.base;

/**
 * The embedding lock: a connection opened with embedded=true (BaseDataSource writes it into the
 * URL) is locked. No key scheme exists, so no key unlocks it.
 */
public class BaseLicenseUtility {
  protected BaseLicenseUtility() {
  }

  public static boolean isLocked(BaseConnection connection) {
    // Only "true", in any case, locks; a missing or other value leaves the connection unlocked.
    return "true".equalsIgnoreCase(connection.getConnectProperties().get("embedded"));
  }

  public static boolean unlock(String key) {
    return false;
  }
}
