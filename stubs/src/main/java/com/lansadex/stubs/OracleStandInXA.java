package com.lansadex.stubs;

import java.io.IOException;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Stand-in Oracle server for tests: the XA functions of OracleStandIn (103 OJTASTARTEND, 104 OJTATRAN) on H2's own
 * two-phase commit. A branch works in an H2 session of its own, which takes the place of the client session's
 * between start and end. prepare is PREPARE COMMIT under a name holding the Xid ("X" format id "_" gtrid "_" bqual,
 * in hex; ids without the trailing zeros of the client's 64-byte padding, as H2 names stop at 256 characters); the
 * prepared branch then waits in INFORMATION_SCHEMA.IN_DOUBT, where COMMIT/ROLLBACK TRANSACTION settle it and the
 * view SYS.DBA_PENDING_TRANSACTIONS shows it for recover.
 */
final class OracleStandInXA {
  static final class Branch { Connection c; int timeout; long deadline = Long.MAX_VALUE; }
  private final Map<String, Branch> branches = new ConcurrentHashMap<>(); // started, not yet prepared
  private final Map<Object, Connection> own = new ConcurrentHashMap<>(); // session attached to a branch -> its own H2 session
  private final String url, user, password;

  OracleStandInXA(Connection keeper, String url, String user, String password) throws SQLException {
    this.url = url; this.user = user; this.password = password;
    try (Statement s = keeper.createStatement()) {
      s.execute("SET OPTIMIZE_REUSE_RESULTS 0"); // settling an in-doubt transaction leaves cached query results stale
      s.execute("CREATE SCHEMA IF NOT EXISTS SYS");
      s.execute("CREATE VIEW IF NOT EXISTS SYS.DBA_PENDING_TRANSACTIONS AS SELECT CAST(HEXTORAW(SUBSTRING(TRANSACTION_NAME, 2, 8)) AS INT) FORMATID, "
        + "HEXTORAW(REGEXP_SUBSTR(TRANSACTION_NAME, '[^_]+', 1, 2)) GLOBALID, HEXTORAW(REGEXP_SUBSTR(TRANSACTION_NAME, '[^_]+', 1, 3)) BRANCHID "
        + "FROM INFORMATION_SCHEMA.IN_DOUBT");
    }
  }

  /** The branch name from format id and the gtrid and bqual that follow on the wire. */
  private static String name(OracleStandInWire w, int fmt, int gl, int bl) throws IOException {
    return String.format("X%08X_%s_%s", fmt, hex(w.rd(gl)), hex(w.rd(bl)));
  }

  private static String hex(byte[] b) {
    int n = b.length;
    while (n > 0 && b[n - 1] == 0) n--;
    return HexFormat.of().withUpperCase().formatHex(b, 0, n);
  }

  /** 103: op 1 attaches the session to a branch (new unless TMJOIN/TMRESUME), else detaches it; B4 xaRet, B4 context length, context. */
  void startEnd(OracleStandIn.Session s) throws Exception {
    OracleStandInWire w = s.w;
    int op = w.b4();
    w.rd();
    int cl = w.b4(), fmt = w.b4(), gl = w.b4(), bl = w.b4();
    w.rd(); w.b4();
    int flags = w.b4(), timeout = w.b4();
    w.rd(3); w.rd(cl);
    String n = name(w, fmt, gl, bl);
    w.rd();
    Branch b = branches.get(n);
    int r = XAResource.XA_OK;
    // The end flags are not read, so TMSUSPEND and TMFAIL detach like TMSUCCESS. A branch ended
    // with TMFAIL can still commit, unlike XA, which marks it rollback-only.
    if (op != 1) {
      if (b == null || s.h2 != b.c) r = XAException.XAER_PROTO;
      else {
        s.h2 = own.remove(s);
        if (b.timeout > 0) b.deadline = System.currentTimeMillis() + b.timeout * 1000L;
      }
    } else if (own.containsKey(s)) r = XAException.XAER_PROTO;
    else if ((flags & (XAResource.TMJOIN | XAResource.TMRESUME)) != 0 ? b == null : b != null) r = b == null ? XAException.XAER_NOTA : XAException.XAER_DUPID;
    else {
      if (b == null) {
        b = new Branch();
        b.c = DriverManager.getConnection(url, user, password);
        b.c.setAutoCommit(false);
        b.timeout = timeout;
        branches.put(n, b);
      }
      b.deadline = Long.MAX_VALUE;
      own.put(s, s.h2);
      s.h2 = b.c;
    }
    byte[] ctx = r == 0 ? n.getBytes(w.cs) : new byte[0];
    w.b(8); w.b4(r); w.b4(ctx.length); w.raw(ctx);
    s.status(0, 0, null);
  }

  /** 104: op 1 commit (one phase with TMONEPHASE), 2 rollback, 3 prepare, 4 forget; B4 xaRet. */
  void tran(OracleStandIn.Session s) throws Exception {
    OracleStandInWire w = s.w;
    int op = w.b4();
    w.rd();
    int cl = w.b4(), fmt = w.b4(), gl = w.b4(), bl = w.b4();
    w.rd(); w.b4(); w.b4();
    int flags = w.b4();
    w.rd(); w.rd(cl);
    String n = name(w, fmt, gl, bl);
    Branch b = branches.get(n);
    int r = XAResource.XA_OK;
    if (b != null && System.currentTimeMillis() > b.deadline) { settle(n, b, false); r = XAException.XA_RBTIMEOUT; }
    else if (op == 4) r = XAException.XAER_NOTA; // H2 completes no branch on its own: none is left to forget
    else if (b == null) r = op == 3 ? XAException.XAER_NOTA : inDoubt(s.h2, op == 1 ? "COMMIT" : "ROLLBACK", n);
    else if (own.containsValue(b.c) || op == 1 && (flags & XAResource.TMONEPHASE) == 0) r = XAException.XAER_PROTO;
    else if (op != 3) settle(n, b, op == 1);
    else {
      try (Statement st = b.c.createStatement()) { st.execute("PREPARE COMMIT " + n); }
      b.c.close();
      branches.remove(n);
      try (PreparedStatement q = s.h2.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME = ?")) {
        q.setString(1, n);
        ResultSet rs = q.executeQuery();
        rs.next();
        if (rs.getInt(1) == 0) r = XAResource.XA_RDONLY; // nothing written: H2 keeps no prepared transaction
      }
    }
    w.b(8); w.b4(r);
    s.status(0, 0, null);
  }

  private void settle(String n, Branch b, boolean commit) throws SQLException {
    if (commit) b.c.commit(); else b.c.rollback();
    b.c.close();
    branches.remove(n);
  }

  private static int inDoubt(Connection h2, String how, String n) throws SQLException {
    try (Statement st = h2.createStatement()) {
      st.execute(how + " TRANSACTION " + n);
      return XAResource.XA_OK;
    } catch (SQLException e) {
      if (e.getErrorCode() != 90129) throw e; // transaction not found
      return XAException.XAER_NOTA;
    }
  }
}
