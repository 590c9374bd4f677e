package com.lansadex.jdbc.extensions;

import java.sql.SQLException;

/**
 * Extension of a connection made by an embedding application: unlocks the connection.
 */
public interface ExtEmbeddedConnection {
  boolean unlock(String password) throws SQLException;
}
