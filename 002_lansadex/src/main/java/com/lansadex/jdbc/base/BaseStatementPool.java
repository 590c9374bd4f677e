/*
 * Caches reset prepared and callable statements for reuse, newest first. A statement handed back
 * has its parameters, batch and results cleared and is pushed at the head; once the count passes
 * maxPoolSize, the oldest one, at the tail, is closed and dropped. A lookup scans from newest to
 * oldest for a match on kind, SQL text and result set settings, unlinks it and hands it out inside
 * a poolable wrapper whose poolWrapper link ties it back to this pool.
 */
package com.lansadex.jdbc.base;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class BaseStatementPool {
    private static String footprint =  "$Revision:   1.4.3.0  $";
    
    private final int TYPE_PREPARED_STATEMENT = 0x00000001;    
    private final int TYPE_CALLABLE_STATEMENT = 0x00000002;
    /**
     * previous points to the next older node and next to the next newer one, so head is the newest
     * and tail the oldest.
     */
    class BasePoolListNode {
	BasePreparedStatement statement;
	int statementType;
	int resultSetType;
	int resultSetConcurrency;
	BasePoolListNode previous;
	BasePoolListNode next;
    }
    BasePoolListNode head;
    BasePoolListNode tail;
    int maxPoolSize;
    int poolSize = 0;
    
    BaseStatementPool(int maxPoolSize) {
	this.maxPoolSize = maxPoolSize;
    }
    
    PreparedStatement makePreparedStatementPoolable(
						 BasePreparedStatement statement) {
	BasePreparedStatementPoolable poolW = 
	    new BasePreparedStatementPoolable(statement, this);
	statement.poolWrapper = poolW;
	return poolW;
    }

    CallableStatement makeCallableStatementPoolable(
						 BaseCallableStatement statement) {
	BaseCallableStatementPoolable poolW = 
	    new BaseCallableStatementPoolable(statement, this);
	statement.poolWrapper = poolW;
	return poolW;
    }
    
    /**
     * If parameters cannot be cleared, the statement is closed and not pooled, and any failure to
     * close it is ignored.
     */
    void putPreparedStatement(BasePreparedStatement statement) {
	try {
	    statement.clearParameters();
	} catch (SQLException sqlE) {
	    try {
		statement.close();
	    } catch (SQLException ex) {
		//Ignore
	    }
	    return;
	}
	putStatement(TYPE_PREPARED_STATEMENT, statement);
    }

    void putCallableStatement(BaseCallableStatement statement) {
	try {
	    statement.clearParameters();
	} catch (SQLException sqlE) {
	    try {
		statement.close();
	    } catch (SQLException ex) {
		//Ignore
	    }
	    return;
	}
	putStatement(TYPE_CALLABLE_STATEMENT, statement);
    }

    
    /**
     * Any failure while resetting closes the statement instead of pooling it.
     */
    private void putStatement(int type, BasePreparedStatement statement) {
	try {
	    statement.clearBatchInternal();
	    statement.closeCurrentResults(Statement.CLOSE_ALL_RESULTS, false);
	    statement.implStatement.reset();
	} catch (SQLException sqlE) {
	    try {
		statement.close();
	    } catch (SQLException ex) {
		//Ignore
	    }
	    return;
	}
	BasePoolListNode oldHead = head;
	head = new BasePoolListNode();
	head.statement = statement;
	head.statementType = type;
	if ( type == TYPE_CALLABLE_STATEMENT ) {
	    head.statementType = TYPE_CALLABLE_STATEMENT;
	}
	else {
	    head.statementType = TYPE_PREPARED_STATEMENT;
	}
	head.previous = oldHead;
	head.next = null;
	// A pooled statement has no wrapper until getStatement makes a new one.
	statement.poolWrapper = null;
	if ( oldHead != null ) {
	    oldHead.next = head;
	}
	if ( tail == null ) {
	    tail = head;
	}
	poolSize++;
	// Example with maxPoolSize 2: putting A, B, then C closes A and leaves B and C, with B as the
	// tail.
	if ( poolSize > maxPoolSize ) {
	    try {
		tail.statement.close();
	    } catch (SQLException sqlE) {
		//Ignore
	    }
	    tail = tail.next;
	    tail.previous = null;
	    poolSize--;            
	}
    }

    PreparedStatement getPreparedStatement(String sql, 
					int resultSetType, 
					int resultSetConcurrency) {
	return (PreparedStatement)getStatement(TYPE_PREPARED_STATEMENT, sql, 
					    resultSetType, resultSetConcurrency);
    }
    
    CallableStatement getCallableStatement(String sql, 
					int resultSetType, 
					int resultSetConcurrency) {
	return (CallableStatement)getStatement(TYPE_CALLABLE_STATEMENT, sql, 
					    resultSetType, resultSetConcurrency);
    }
    
    /**
     * The SQL must equal the statement's original text exactly, including case; the newest match
     * wins.
     */
    private Statement getStatement(int type, String sql, 
					int resultSetType, 
				    int resultSetConcurrency) {
	BasePoolListNode search = head;
	while ( search != null ) {
	    if ( search.statementType == type && 
		 search.statement.implStatement.sql.getOriginal().equals(sql) && 
	         search.statement.requestedResultSetType == resultSetType &&
	         search.statement.requestedResultSetConcurrency == resultSetConcurrency ) {
		if ( search.previous != null ) {
		    search.previous.next = search.next;
		}
		if ( search.next != null ) {
		    search.next.previous = search.previous;
		}
		// Head moves to the next older node; tail moves to the next newer one, or to head when
		// nothing newer remains.
		if ( search == head ) {
		    head = head.previous;
		}
		if ( search == tail ) {
		    tail = tail.next;
		    if ( tail == null ) {
			tail = head;
		    }
		}
		poolSize--;
	        if ( type == TYPE_CALLABLE_STATEMENT ) {
		    return makeCallableStatementPoolable(
				(BaseCallableStatement)search.statement);
		}
	        else {
		    return makePreparedStatementPoolable(search.statement);
		}
	    }
	    search = search.previous;
	}
	return null;
    }

    /**
     * Closes every pooled statement from newest to oldest, ignoring close failures.
     */
    void empty() {
	while ( head != null ) {
	    try {
		head.statement.close();
	    } catch (SQLException sqlE) {
		//Ignore
	    }
	    head = head.previous;
	}
    }
}
