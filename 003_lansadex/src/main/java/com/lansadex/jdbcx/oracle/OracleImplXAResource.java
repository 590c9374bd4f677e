package com.lansadex.jdbcx.oracle;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.oracle.OracleConnection;
import com.lansadex.jdbc.oracle.OracleImplConnection;
import com.lansadex.jdbc.oracle.net8.TTIFUNDataPacket;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OJTASTARTEND;
import com.lansadex.jdbc.oracle.net8.TTIFUN_OJTATRAN;
import com.lansadex.jdbcx.base.BaseImplXAResource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of an Oracle connection. start and end attach the session to a branch and
 * detach it (TTIFUN_OJTASTARTEND operations 1 and 2); end sends back the context the start
 * returned, which only that packet holds, so it goes out again on the start packet. commit,
 * rollback, prepare and forget are TTIFUN_OJTATRAN operations 1 to 4, with the branch's context
 * when this resource started it. recover reads the prepared branches from the server's
 * pending-transaction view.
 */
public class OracleImplXAResource extends BaseImplXAResource {
  private final BaseConnection connection;
  private final OracleImplConnection implConn;
  /** The branches started here, with their context; OracleXid(Xid) keeps none (a new one each call). */
  private final HashMap<String, OracleXid> branches = new HashMap<String, OracleXid>();
  /**
   * The start packet of the branch attached now, or null when none is; end reuses it.
   */
  private TTIFUN_OJTASTARTEND attached;

  OracleImplXAResource(BaseConnection connection) {
    this.connection = connection;
    // The cast needs the connection to be an OracleConnection.
    implConn = ((OracleConnection) connection).oic;
    // no local transaction may be open when a branch starts
    requiredLocalAutoCommit = 1;
  }

  public void start(Xid xid, int flags) throws XAException {
    OracleXid x = new OracleXid(xid);
    TTIFUN_OJTASTARTEND p = new TTIFUN_OJTASTARTEND();
    p.setInfo((byte) 1, transactionTimeout, flags, x);
    call(p);
    // Checked before anything is recorded, so a failed start throws and leaves branches and
    // attached as they were.
    check(p.xaRet);
    x.setTxContext(p.getContext());
    branches.put(key(xid), x);
    attached = p;
    implConn.globalTransaction = true;
  }

  public void end(Xid xid, int flags) throws XAException {
    // end with no branch attached by this resource is a protocol error.
    TTIFUN_OJTASTARTEND p = attached;
    if (p == null)
      throw new XAException(XAException.XAER_PROTO);
    p.setInfo((byte) 2, transactionTimeout, flags, branch(xid));
    // Cleared before the call, so this resource no longer counts the session as attached even when
    // the end call fails.
    attached = null;
    implConn.globalTransaction = false;
    call(p);
    check(p.xaRet);
  }

  public int prepare(Xid xid) throws XAException {
    return tran(3, xid, XAResource.TMNOFLAGS);
  }

  public void commit(Xid xid, boolean onePhase) throws XAException {
    tran(1, xid, onePhase ? XAResource.TMONEPHASE : XAResource.TMNOFLAGS);
  }

  public void rollback(Xid xid) throws XAException {
    tran(2, xid, XAResource.TMNOFLAGS);
  }

  public void forget(Xid xid) throws XAException {
    tran(4, xid, XAResource.TMNOFLAGS);
  }

  public Xid[] recover(int flags) throws XAException, SQLException {
    ArrayList<Xid> xids = new ArrayList<Xid>();
    Statement s = connection.createStatement();
    try {
      // Lists every pending branch on the server, not only those started here.
      ResultSet rs = s.executeQuery("SELECT FORMATID, GLOBALID, BRANCHID FROM SYS.DBA_PENDING_TRANSACTIONS");
      while (rs.next())
        xids.add(new OracleXid(rs.getInt(1), rs.getBytes(2), rs.getBytes(3)));
    } finally {
      s.close();
    }
    return xids.toArray(new Xid[xids.size()]);
  }

  /** One resource manager per server and SID or service. */
  public boolean isSameRM(BaseImplXAResource other) throws XAException {
    // Compared as one string, so all four parts must match.
    return other instanceof OracleImplXAResource && rm().equals(((OracleImplXAResource) other).rm());
  }

  private String rm() {
    BaseConnectionProperties p = connection.getConnectProperties();
    return p.get("serverName") + ":" + p.get("portNumber") + "/" + p.get("SID") + "/" + p.get("serviceName");
  }

  /** A branch ends with the call, unless it is prepared. */
  private int tran(int op, Xid xid, int flags) throws XAException {
    OracleXid x = branch(xid);
    TTIFUN_OJTATRAN p = new TTIFUN_OJTATRAN();
    // A branch not started here gets a fresh OracleXid without a stored context.
    p.setInfo((byte) op, transactionTimeout, flags, x.getTxContext(), x);
    call(p);
    // Only a prepare answering XA_OK keeps the branch, since it still needs commit or rollback
    // with its context. A read-only prepare (XA_RDONLY) ends it too.
    if (op != 3 || p.xaRet != XAResource.XA_OK)
      branches.remove(key(xid));
    return check(p.xaRet);
  }

  private OracleXid branch(Xid xid) throws XAException {
    OracleXid x = branches.get(key(xid));
    return x != null ? x : new OracleXid(xid);
  }

  private static String key(Xid xid) {
    // Arrays.toString gives the byte content, so equal Xids held in different objects share a key.
    // Format 1 with ids {1,2} and {3} gives "1[1, 2][3]".
    return xid.getFormatId() + Arrays.toString(xid.getGlobalTransactionId()) + Arrays.toString(xid.getBranchQualifier());
  }

  private void call(TTIFUNDataPacket p) throws XAException {
    try {
      implConn.call(p);
    } catch (SQLException e) {
      // A failed call surfaces as XAER_RMERR, with the SQLException kept as its cause.
      XAException x = new XAException(XAException.XAER_RMERR);
      x.initCause(e);
      throw x;
    }
  }

  private static int check(int xaRet) throws XAException {
    // XA_RDONLY counts as success and is returned, so prepare can report it.
    if (xaRet != XAResource.XA_OK && xaRet != XAResource.XA_RDONLY)
      throw new XAException(xaRet);
    return xaRet;
  }
}
