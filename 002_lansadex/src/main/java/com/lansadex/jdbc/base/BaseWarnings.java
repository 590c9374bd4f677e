package com.lansadex.jdbc.base;

import java.sql.SQLWarning;

/**
 * The SQLWarning chain of a connection or statement. Warnings without a given state get 01000.
 */
public class BaseWarnings {
  private BaseMessages messages;
  private SQLWarning first;

  public BaseWarnings(BaseMessages messages) {
    this.messages = messages;
  }

  public void add(int code) {
    add(code, null, null, 0);
  }

  public void add(int code, String sqlState) {
    add(code, null, sqlState, 0);
  }

  public void add(int code, String[] args) {
    add(code, args, null, 0);
  }

  public void add(int code, String[] args, String sqlState, int vendorCode) {
    add(new SQLWarning(messages.getMessage(code, args, false), sqlState != null ? sqlState : "01000", vendorCode));
  }

  /** A message reported by the database server: its own text, state and number. */
  public void add(String reason, String sqlState, int vendorCode) {
    // A server warning keeps the server's state as given, which may be null, unlike warnings
    // raised here.
    add(new SQLWarning(messages.formatMessage(reason, null, true), sqlState, vendorCode));
  }

  public synchronized void add(SQLWarning warning) {
    // setNextWarning appends at the end of the chain, so warnings stay in the order added.
    if (first == null)
      first = warning;
    else
      first.setNextWarning(warning);
  }

  public synchronized void clear() {
    first = null;
  }

  public synchronized SQLWarning get() {
    return first;
  }
}
