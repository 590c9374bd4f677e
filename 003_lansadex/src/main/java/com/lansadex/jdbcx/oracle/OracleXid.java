/*
 * Holds an XA transaction identifier (format id, global transaction id, branch qualifier) plus an
 * optional context byte array and an integer state, which package code reads and sets.
 */
package com.lansadex.jdbcx.oracle;

import com.lansadex.jdbcx.base.BaseXid;

import java.io.Serializable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class OracleXid 
  extends BaseXid
  implements Xid, Serializable
{
  private static String footprint = "$Revision:   3.1.1.0  $";

  private byte[] txctx;
  private int state;

  public OracleXid(Xid xid)
    throws XAException
  {
    // Takes the three parts of any Xid and leaves the context null.
    this(xid.getFormatId(),
	 xid.getGlobalTransactionId(),
	 xid.getBranchQualifier(),
	 null);
  }

  public OracleXid(int formatId, byte[] gtrid, byte[] bqual)
    throws XAException
  {
    this(formatId, gtrid, bqual, null);
  }

  /**
   * Only package code can supply a context; arrays are stored as given, not cloned, and state
   * starts at zero.
   */
  OracleXid(int formatId,
	    byte[] gtrid,
	    byte[] bqual,
	    byte[] txctx)
    throws XAException
  {
    this.gtrid = gtrid;
    this.bqual = bqual;
    this.txctx = txctx;
    this.formatId = formatId;
    this.state = 0;
  }

  int getState()
  {
    return this.state;
  }

  byte[] getTxContext()
  {
    return this.txctx;
  }

  void setState(int state)
  {
    this.state = state;
  }

  void setTxContext(byte[] txctx)
  {
    this.txctx = txctx;
  }

}
