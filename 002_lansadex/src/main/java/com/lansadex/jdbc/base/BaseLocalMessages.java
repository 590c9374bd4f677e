package com.lansadex.jdbc.base;

import java.util.ResourceBundle;

/**
 * Message table over one bundle: key "<n>" is the text of message n, key "<n>.state" its SQLState.
 * Drivers subclass it as com.lansadex.jdbc.<root lower>.<Root>LocalMessages (see BaseMessages).
 */
public class BaseLocalMessages {
  private ResourceBundle bundle;

  public void setResourceBundle(ResourceBundle rb) {
    // Must be set before getString or getSQLState; both read the bundle directly.
    bundle = rb;
  }

  /** Throws MissingResourceException for an unknown code; BaseMessages formats the text. */
  public Object getString(int code, String[] params) {
    // params is not used here. Code 7 looks up key "7".
    return bundle.getString(Integer.toString(code));
  }

  /** The SQLState of a message, or null when the bundle gives none. */
  public String getSQLState(int code) {
    String key = code + ".state";
    // Checking first avoids MissingResourceException for a message without a state.
    return bundle.containsKey(key) ? bundle.getString(key) : null;
  }
}
