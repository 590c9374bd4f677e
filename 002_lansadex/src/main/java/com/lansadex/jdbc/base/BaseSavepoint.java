/*
 * A JDBC savepoint holding either a name or a numeric id; asking for the kind it lacks throws the
 * exception that exceptions supplies for that code. BaseSavepoints manages its links and released
 * flag.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;
import java.sql.Savepoint;

public final class BaseSavepoint implements Savepoint {
    private static String footprint =  "$Revision:   3.0.5.0  $";
    
    BaseExceptions exceptions;
    Object keyObject;
    int id;
    String name;
    boolean released = false;
    BaseSavepoint previous;
    BaseSavepoint next;
    
    public int getSavepointId() throws SQLException {
        if (name != null) {
            throw exceptions.getException(6080);
        }
        return id;
    }

    public String getSavepointName() throws SQLException {
        if (name == null) {
            throw exceptions.getException(6081);
        }
        return name;
    }
}
