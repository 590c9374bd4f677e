package com.lansadex.jdbcx.base;

import javax.transaction.xa.Xid;

/**
 * A transaction branch identifier held as its three parts.
 */
public class BaseXid implements Xid
{
  /**
   * Fields are set only by subclasses; the getters hand back these arrays themselves, so changing
   * a returned array changes this Xid.
   */
  protected int formatId;
  protected byte[] gtrid;
  protected byte[] bqual;

  public int getFormatId() { return formatId; }
  public byte[] getGlobalTransactionId() { return gtrid; }
  public byte[] getBranchQualifier() { return bqual; }
}
