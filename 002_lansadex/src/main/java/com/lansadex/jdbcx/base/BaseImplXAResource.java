package com.lansadex.jdbcx.base;

import java.sql.SQLException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The driver's part of an XAResource. BaseXAResource checks the Xids and the connection's modes,
 * then calls these.
 */
public abstract class BaseImplXAResource
{
  /**
   * 0: no forced auto-commit; above 0: auto-commit forced from start to end; 2: also around
   * prepare, commit, rollback, forget and recover.
   */
  public int requiredLocalAutoCommit;
  /**
   * Seconds, as last given to setTransactionTimeout; 0 until then.
   */
  protected int transactionTimeout;

  public abstract void start(Xid xid, int flags) throws XAException;
  public abstract void end(Xid xid, int flags) throws XAException;
  public abstract int prepare(Xid xid) throws XAException, SQLException;
  public abstract void commit(Xid xid, boolean onePhase) throws XAException, SQLException;
  public abstract void rollback(Xid xid) throws XAException, SQLException;
  public abstract void forget(Xid xid) throws XAException, SQLException;
  public abstract Xid[] recover(int flags) throws XAException, SQLException;
  public abstract boolean isSameRM(BaseImplXAResource other) throws XAException;

  public boolean recoverReturnsAllXidsAtOnce()
  {
    return true;
  }

  /**
   * Only records the value, with no range check, and always reports it as set.
   */
  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    transactionTimeout = seconds;
    return true;
  }

  public int getTransactionTimeout() throws XAException
  {
    return transactionTimeout;
  }
}
