/*
 * Keeps a connection's savepoints in a doubly linked list from oldest to newest and gives each one
 * the next number from a counter. A new savepoint first displaces an older one with the same name.
 * Removing a savepoint marks it released and may also remove every later one, and removal from the
 * end rolls the counter back.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;
import java.sql.Savepoint;

final class BaseSavepoints {
    private static String footprint =  "$Revision:   3.3.3.0  $";
    
    private BaseExceptions exceptions;
    private BaseConnection connection;
    private BaseSavepoint firstSavepoint;
    private BaseSavepoint lastSavepoint;
    int idGenerator = 0;
    
    BaseSavepoints(BaseExceptions exceptions, BaseConnection connection) {
	this.exceptions = exceptions;
	this.connection = connection;
    }
    
    Savepoint createSavepoint(String name) {
	// Names match case-insensitively, so creating "a" after "A" releases the older one without
	// touching savepoints made after it.
	remove(name);
	BaseSavepoint internalSp = new BaseSavepoint();
	internalSp.exceptions = exceptions;
	internalSp.keyObject = connection;
	internalSp.id = idGenerator++;
	internalSp.name = name;
	if ( firstSavepoint == null ) {
	    firstSavepoint = internalSp;
	}
	if ( lastSavepoint != null ) {
	    lastSavepoint.next = internalSp;
	    internalSp.previous = lastSavepoint;
	}
	lastSavepoint = internalSp;
	return internalSp;
    }
    
    void remove(Savepoint savepoint, boolean followChildren) {
	BaseSavepoint internalSp = (BaseSavepoint)savepoint;
	if ( internalSp == null ) {
	    return;
	}
	if ( firstSavepoint == internalSp ) {
	    firstSavepoint = internalSp.next;
	}
	// When the removed savepoint is the tail, or goes with its followers, ids restart from its id.
	// For example, with ids 0, 1 and 2, removing 1 with its followers leaves 0 last and the next id 1.
	if ( lastSavepoint != null && (followChildren || internalSp.next == null) &&
	     lastSavepoint.id >= internalSp.id ) {
	    idGenerator = internalSp.id;
	    lastSavepoint = internalSp.previous;
	}
	internalSp.released = true;
	if ( internalSp.previous != null ) {
	    internalSp.previous.next = internalSp.next;
	}
	if ( internalSp.next != null ) {
	    internalSp.next.previous = internalSp.previous;
	}
	BaseSavepoint nextSP = internalSp.next;
	internalSp.next = null;
	internalSp.previous = null;
	// The recursion goes one call deeper for each following savepoint.
	if ( followChildren ) {
	    remove(nextSP, true);
	}
    }
    
    /**
     * Removes every savepoint; since all followers go too, the counter restarts at the first
     * savepoint's id, for example at 0 when the list began with id 0.
     */
    void remove() {
	if ( firstSavepoint != null ) {
	    remove(firstSavepoint, true);
	}
    }

    private void remove(String name) {
	BaseSavepoint sp = this.lastSavepoint;
	while (sp != null ) {
	    if ( sp.name != null && sp.name.equalsIgnoreCase(name) ) {
		remove(sp, false);
		break;
	    }
	    sp = sp.previous;
	}
    }

    String getName(Savepoint savepoint) throws SQLException {
	BaseSavepoint internalSP = (BaseSavepoint)savepoint;
	// An unnamed savepoint gets a name built from its id, so id 3 gives "SPMN3".
	if (internalSP.name == null) {
	    return new StringBuffer().append("SPMN")
		.append(Integer.toString(internalSP.id)).toString();
	}
	return internalSP.name;
    }
    
    Savepoint get(String name) {
	BaseSavepoint sp = this.lastSavepoint;
	while (sp != null ) {
	    if ( sp.name != null && sp.name.equalsIgnoreCase(name) ) {
		return sp;
	    }
	    sp = sp.previous;
	}
	return null;
    }

    /**
     * Objects that are not BaseSavepoint, null included, pass as valid. A savepoint of another
     * connection fails, and a released one fails only when checkRemoved is true.
     */
    boolean isValid(Savepoint savepoint, boolean checkRemoved) {
	if ( savepoint instanceof BaseSavepoint ) {
	    BaseSavepoint internalSP = (BaseSavepoint)savepoint;
	    if ( internalSP.keyObject != connection ) {
		return false;
	    }
	    if ( checkRemoved && internalSP.released ) {
		return false;
	    }
	}
	return true;
    }
}
