package com.lansadex.jdbcx.base;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The BaseXAResource class is a generic implementation of the
 * XAResource interface.
 * <br>
 * A client should not manually call the methods of this API.
 * Instead, the Transaction Manager should call these methods.
 * <p>
 * The XAResource is associated with an XAConnection and delegates
 * the transaction work to a BaseImplXAResource.
 */
public class BaseXAResource implements XAResource
{
  private static String footprint = "$Revision:   3.6.1.0  $";

  /**
   * Every XA method locks on this connection, so calls for one connection run one at a time.
   */
  protected BaseXAConnection xaConnection;
  private BaseImplXAResource implXAResource;

  // for recover()
  private boolean endScan;

  /****************************************************
   **  XAResource methods
   ****************************************************/

BaseXAResource (BaseXAConnection xaConnection,
  BaseImplXAResource implXAResource)
{
  this.xaConnection = xaConnection;
  this.implXAResource = implXAResource;
  endScan = false;
}

  /**
   * Starts work on behalf of a transaction branch specified in Xid.
   * <p>
   * The XAConnection is put into global transaction mode (forcing
   * auto-commit mode first if the implementation requires it) before
   * the work is delegated to the implementation.  If the start fails,
   * the connection is put back into its normal state.
   *
   * @param xid Xid for transaction branch
   * @param flags flag passed on to the implementation
   * @exception XAException if any error occurs.  An error code of
   * XAER_INVAL will be used if the first argument is not valid.
   */
public void start (Xid xid, int flags) throws XAException
{
  synchronized (xaConnection)
  { // Start synchronized block
    try
    {
      checkXid (xid);
      // In both join and resume, need to change to xa transaction
      // mode.
      try
      {
        // A positive requiredLocalAutoCommit forces auto-commit for the span from start to end.
        if (implXAResource.requiredLocalAutoCommit > 0)
        {
          xaConnection.forceAutoCommitMode();
        }
        // this will set up a global transaction in the underlying connection
        xaConnection.setGlobalTransaction (true);
      }
      catch (SQLException e)
      {
        throw new XAException (e.getMessage());
      }
      // A failure here or above still passes through the catch below, which undoes the global
      // mode.
      implXAResource.start (xid, flags);
    }  // If the start failed, need to revert back to non
       // global transation mode in the connection and
       // remove the forcing of auto-commit mode.
    catch (XAException e)
    {
      // Put the connection back to its normal state.
      try
      {
        // The cleanup throws away its own SQLException so the original XAException reaches the
        // caller.
        xaConnection.setGlobalTransaction (false);
        if (implXAResource.requiredLocalAutoCommit > 0)
        {
          xaConnection.unforceAutoCommitMode();
        }
      }
      catch (SQLException e2)
      {
      }
      // Rethrow the exception.
      throw e;
    }
  } // End synchronized block
}

  /**
   * Ends the work on behalf of the transaction branch specified in Xid.
   * <p>
   * After the implementation has ended the work, the XAConnection
   * leaves global transaction mode and any forced auto-commit mode
   * is removed.
   *
   * @param xid Xid for transaction branch
   * @param flags flag passed on to the implementation
   * @exception XAException if any error occurs.  An error code of
   * XAER_INVAL will be used if the first argument is not valid.
   */
public void end (Xid xid, int flags) throws XAException
{
  synchronized (xaConnection)
  {
    checkXid (xid);
    // The implementation ends first, and only then does the connection leave global mode; if end
    // throws, the connection stays in global mode.
    implXAResource.end (xid, flags);
    try
    {
      xaConnection.setGlobalTransaction (false);
      if (implXAResource.requiredLocalAutoCommit > 0)
      {
        xaConnection.unforceAutoCommitMode();
      }
    }
    catch (SQLException e)
    {
      throw new XAException (e.getMessage());
    }
  }
}

  /**
   * Prepares the transaction specified in Xid for commit.
   *
   * This method is a two-phase commit protocol 1st phase.
   *
   * <p>
   * In the case where the driver can not require local autocommit, which
   * may cause an implicit commit, we must require local autocommit right
   * before calling prepare in the implXAResource, unforce after we are done.
   *
   * @param xid Xid for transaction branch
   * @exception XAException if any error occurs.  An error code of
   * XAER_INVAL will be used if the first argument is not valid.
   * @return int to indicate whether or not the commit and/or rollback is
   *         necessary (if XA_RDONLY, neither commit nor rollback is
   *          necessary, if commit and rollback is not possible,
   *          the underlying driver might have sent its own error, in
   *          which case this error takes precedence.)
   */
public int prepare (Xid xid) throws XAException
{
  synchronized (xaConnection)
  {
    checkXid (xid);
    try
    {
      // Force local autocommit on.
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.forceAutoCommitMode();
      }
      int rc = implXAResource.prepare (xid);
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.unforceAutoCommitMode();
      }
      return rc;
    }
    catch (SQLException e)
    {
      throw new XAException (e.getMessage());
    }
    catch (XAException e)
    {
      throw unforced (e);
    }
  }
}

  /**
   * Commits the transaction branch specified in Xid.
   *
   * This method is a two-phase commit protocol 2nd phase.
   * <p>
   * In the case where the driver can not require local autocommit, which
   * may cause an implicit commit, we must require local autocommit right
   * before calling commit in the implXAResource, unforce after we are done.
   *
   * @param xid Xid for transaction branch
   * @param onePhase If true, the resource manager should use a one-phase
   * commit protocol to commit the work done on behalf of xid.
   * @exception XAException if any error occurs.  An error code of
   * XAER_INVAL will be used if the first argument is not valid.
   */
public void commit (Xid xid, boolean onePhase) throws XAException
{
  synchronized (xaConnection)
  {
    checkXid (xid);
    try
    {
      // Force local autocommit on.
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.forceAutoCommitMode();
      }
      implXAResource.commit (xid, onePhase);
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.unforceAutoCommitMode();
      }
    }
    catch (SQLException e)
    {
      throw new XAException (e.getMessage());
    }
    catch (XAException e)
    {
      throw unforced (e);
    }
  }
}

  /**
   * Rollback the transaction specified in Xid.
   * <p>
   * In the case where the driver can not require local autocommit, which
   * may cause an implicit commit, we must require local autocommit right
   * before calling rollback in the implXAResource, unforce after we are done.
   *
   * @param xid Xid for transaction branch
   * @exception XAException if any error occurs.  An error code of
   * XAER_INVAL will be used if the first argument is not valid.
   */
public void rollback (Xid xid) throws XAException
{
  synchronized (xaConnection)
  {
    checkXid (xid);
    try
    {
      // Force local autocommit on.
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.forceAutoCommitMode();
      }
      implXAResource.rollback (xid);
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.unforceAutoCommitMode();
      }
    }
    catch (SQLException e)
    {
      throw new XAException (e.getMessage());
    }
    catch (XAException e)
    {
      throw unforced (e);
    }
  }
}

  /**
   * Tells the resource manager to forget about a heuristically completed
   * transaction.
   * <p>
   * In the case where the driver can not require local autocommit, which
   * may cause an implicit commit, we must require local autocommit right
   * before calling forget in the implXAResource, unforce after we are done.
   *
   * @param xid Xid for transaction branch
   * @exception XAException if any error occurs.  An error code of
   * XAER_INVAL will be used if the first argument is not valid.
   */
public void forget (Xid xid) throws XAException
{
  synchronized (xaConnection)
  {
    checkXid (xid);
    try
    {
      // Force local autocommit on.
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.forceAutoCommitMode();
      }
      implXAResource.forget (xid);
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.unforceAutoCommitMode();
      }
    }
    catch (SQLException e)
    {
      throw new XAException (e.getMessage());
    }
    catch (XAException e)
    {
      throw unforced (e);
    }
  }
}

  /**
   * Obtains a list of prepared transaction branches
   * from a resource manager.
   * <p>
   * If the implementation returns all Xids at once, they are returned
   * on the call that starts the scan; later calls in the same scan
   * return an empty array.
   *
   * @param flags - one of TMNOFLAGS, TMSTARTRSCAN, TMENDRSCAN or TMSTARTRSCAN | TMENDRSCAN
   * @exception XAException An error code of XAER_INVAL if the flags
   * are not valid or the scan has already ended
   */
public Xid[] recover (int flags) throws XAException
{
  synchronized (xaConnection)
  {
    try
    {
      // Force local autocommit on.
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.forceAutoCommitMode();
      }
      if (implXAResource.recoverReturnsAllXidsAtOnce())
      {
        // The whole list is returned on the call that starts the scan; end is recorded at once
        // when the end flag is also set.
        if (flags == XAResource.TMSTARTRSCAN || flags ==
         (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
        {
          endScan = false;
          Xid [] xids = implXAResource.recover (flags);
          // If flags contains end recovery scan.
          if ((flags & XAResource.TMENDRSCAN)  != 0)
          {
            endScan = true;
          }
          if (implXAResource.requiredLocalAutoCommit == 2)
          {
            xaConnection.unforceAutoCommitMode();
          }
          return xids;
        }
        else if (flags == XAResource.TMENDRSCAN || flags == XAResource.TMNOFLAGS)
        {
          // A TMNOFLAGS or TMENDRSCAN call after the scan has ended is rejected. Before a scan has
          // started, the flag is still false, so such a call returns an empty array.
          if (endScan)
          {
            throw new XAException (XAException.XAER_INVAL);
          }
          Xid [] xids = new Xid[0];
          // Once the end flag is passed the scan is over, so the next non-start call fails.
          endScan = flags == XAResource.TMENDRSCAN;
          if (implXAResource.requiredLocalAutoCommit == 2)
          {
            xaConnection.unforceAutoCommitMode();
          }
          return xids;
        }
      }
      else
      {
        // When the implementation pages results itself, all four valid flag values are passed
        // straight through.
        if (flags == XAResource.TMSTARTRSCAN || flags ==
         (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN) ||
          flags == XAResource.TMENDRSCAN || flags == XAResource.TMNOFLAGS)
        {
          Xid [] xids = implXAResource.recover (flags);
          if (implXAResource.requiredLocalAutoCommit == 2)
          {
            xaConnection.unforceAutoCommitMode();
          }
          return xids;
        }
      }
      // This is reached only for flag values outside the accepted set; auto-commit is unforced
      // before XAER_INVAL is thrown.
      if (implXAResource.requiredLocalAutoCommit == 2)
      {
        xaConnection.unforceAutoCommitMode();
      }
    }
    catch (SQLException e)
    {
      throw new XAException (e.getMessage());
    }
    catch (XAException e)
    {
      throw unforced (e);
    }
  }
  throw new XAException (XAException.XAER_INVAL);  // Only get here if the flag
                                       // was out of bounds.
}

  /**
   * Sets the transaction timeout through the implementation.
   *
   * @param transactionTimeout number of seconds to set transaction timeout for
   * @return the result of the implementation
   */
public boolean setTransactionTimeout (int transactionTimeout)
                                                           throws XAException
{
  synchronized (xaConnection)
  {
    return implXAResource.setTransactionTimeout (transactionTimeout);
  }
}

  /**
   * This method returns the current transaction timeout value as
   * reported by the implementation.
   *
   * @return secs number of seconds set
   */
public int getTransactionTimeout() throws XAException
{
  synchronized (xaConnection)
  {
    return implXAResource.getTransactionTimeout();
  }
}

  /**
   * Compares the implementations of both XAResources.
   *
   * @param baseXAResource represents the XAResources to be compared for
   *          equality.
   * @return the result of the implementation's comparison, or false if
   *         the given resource is not a BaseXAResource
   */
public boolean isSameRM (XAResource baseXAResource)
  throws XAException
{
  synchronized (xaConnection)
  {
    try
    {
      // A resource of any other class causes a ClassCastException, which gives false instead of an
      // error.
      return implXAResource.isSameRM
                         (((BaseXAResource) baseXAResource).implXAResource);
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }  // end synchronized
}

  /****************************************************
   **  Private methods
   ****************************************************/

/**
 * Undoes the auto-commit forced for requiredLocalAutoCommit 2 when the work throws; the
 * XAException is returned for the caller to throw.
 */
private XAException unforced (XAException e)
{
  try
  {
    if (implXAResource.requiredLocalAutoCommit == 2)
    {
      xaConnection.unforceAutoCommitMode();
    }
  }
  catch (SQLException e2)
  {
  }
  return e;
}

private void checkXid (Xid xid)
  throws XAException
{
  if (xid == null)
  {
    throw new XAException (XAException.XAER_INVAL);
  }
  byte gtid [] = xid.getGlobalTransactionId();
  // The global id and the branch qualifier must each hold 1 to 64 bytes; for example, 65 bytes
  // gives XAER_INVAL.
  if (gtid == null || gtid.length == 0 || gtid.length > Xid.MAXGTRIDSIZE)
  {
    throw new XAException (XAException.XAER_INVAL);
  }
  byte bqual [] = xid.getBranchQualifier();
  if (bqual == null || bqual.length == 0 || bqual.length > Xid.MAXBQUALSIZE)
  {
    throw new XAException (XAException.XAER_INVAL);
  }
}

}  // End class.
