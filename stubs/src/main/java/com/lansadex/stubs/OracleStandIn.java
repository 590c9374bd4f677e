/*
 * SQL runs on an in-memory H2 database in Oracle mode, not on an Oracle engine, so results, column
 * types and error texts follow H2 and are mapped onto Oracle type codes and ORA numbers. All
 * sessions share that one database, which stays alive only while keeper is open.
 */
package com.lansadex.stubs;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.*;

/**
 * Stand-in Oracle server for tests, not a database server: speaks the TNS/TTC subset the driver sends, on
 * loopback, one thread per connection, and hands all SQL to an embedded H2 database in Oracle mode.
 * Usage: java com.lansadex.stubs.OracleStandIn port sid-or-service user password
 */
public class OracleStandIn implements Closeable {
  static final int VERSION = 0x0A200100; // 10.2.0.1.0
  static final String BANNER = "Oracle stand-in 10.2.0.1.0 on H2";
  static final Pattern SESSION = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\b.*");
  private final ServerSocket server;
  private final String name, user, password, url;
  private final Connection keeper;
  private final OracleStandInXA xa;
  private final OracleStandInCalls calls = new OracleStandInCalls();

  public OracleStandIn(int port, String name, String user, String password) throws IOException, SQLException {
    this.name = name; this.user = user; this.password = password;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    url = "jdbc:h2:mem:" + name + "_" + server.getLocalPort() + ";MODE=Oracle";
    keeper = DriverManager.getConnection(url, user, password);
    xa = new OracleStandInXA(keeper, url, user, password);
    OracleStandInCatalog.create(keeper);
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          Thread c = new Thread(() -> new Session(s).run());
          c.setDaemon(true);
          c.start();
        }
      } catch (IOException e) { /* closed */ }
    }, "OracleStandIn");
    t.setDaemon(true);
    t.start();
  }

  public int getPort() { return server.getLocalPort(); }

  public void close() throws IOException {
    server.close();
    try { keeper.close(); } catch (SQLException e) { /* gone */ }
  }

  public static void main(String[] args) throws Exception {
    OracleStandIn s = new OracleStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("Oracle stand-in on port " + s.getPort() + ", SID/service " + args[1]);
    Thread.currentThread().join();
  }

  static final class SqlError extends Exception {
    final int ora;
    SqlError(int ora, String text) { super(String.format("ORA-%05d: %s", ora, text)); this.ora = ora; }
  }

  /** An open cursor: its statement, result set, column types and rows fetched. */
  static final class Cursor {
    Statement st;
    ResultSet rs;
    int[][] cols;
    int rows;
  }

  final class Session implements Runnable {
    final Socket s;
    final Map<Integer, Cursor> cursors = new HashMap<>();
    OracleStandInWire w;
    Connection h2;
    int nextCursor = 1;
    final byte[] key = new byte[8];
    final OracleStandInTx tx = new OracleStandInTx();
    OracleStandInCancel cancel;

    Session(Socket s) { this.s = s; }

    public void run() {
      try (Socket so = s) {
        so.setTcpNoDelay(true); // a marker and a reply follow each other at once
        w = new OracleStandInWire(so.getInputStream(), so.getOutputStream());
        cancel = new OracleStandInCancel(this, so.getInputStream());
        if (!connect()) return;
        while (true) request();
      } catch (Exception e) {
        // end of session
      } finally {
        try { if (h2 != null) { h2.rollback(); h2.close(); } } catch (SQLException e) { /* gone */ }
      }
    }

    /** CONNECT: ACCEPT for our SID or service name, REFUSE otherwise. */
    boolean connect() throws IOException {
      if (w.packet() != 1) return false;
      byte[] p = w.pk;
      int len = (p[16] & 255) << 8 | (p[17] & 255), off = ((p[18] & 255) << 8 | (p[19] & 255)) - 8;
      ByteArrayOutputStream d = new ByteArrayOutputStream();
      d.write(p, off, Math.min(len, w.end - off));
      while (d.size() < len) { w.packet(); d.write(w.pk, 2, w.end - 2); } // connect data sent in DATA packets
      w.pos = w.end;
      Matcher m = Pattern.compile("(?i)\\((SID|SERVICE_NAME)=([^)]*)\\)").matcher(d.toString(StandardCharsets.US_ASCII));
      boolean found = m.find();
      if (found && m.group(2).trim().equalsIgnoreCase(name)) {
        w.packet(2, new byte[] {1, 0x36, 0, 0, 8, 0, 0x7F, (byte) 0xFF, 0, 1, 0, 0, 0, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        return true;
      }
      byte[] t = ("(DESCRIPTION=(ERR=" + (found && m.group(1).equalsIgnoreCase("SERVICE_NAME") ? 12514 : 12505) + "))").getBytes();
      ByteArrayOutputStream r = new ByteArrayOutputStream();
      r.write(new byte[] {4, 0, (byte) (t.length >> 8), (byte) t.length}, 0, 4);
      r.writeBytes(t);
      w.packet(4, r.toByteArray());
      return false;
    }

    void request() throws Exception {
      int c = w.rd();
      if (c == 1) { pro(); return; }
      if (c != 3) throw new IOException("TTC code " + c);
      int fn = w.rd();
      w.rd(); // sequence number
      try {
        if (h2 == null && fn != 118 && fn != 115 && fn != 59) throw new SqlError(1012, "not logged on");
        switch (fn) {
          case 2: w.rd(); w.rd(); w.b(8); w.b2(nextCursor); cursors.put(nextCursor++, new Cursor()); status(0, 0, null); break;
          case 9: h2.commit(); status(0, 0, null); break;
          case 15: tx.end(h2, false); status(0, 0, null); break;
          case 59: version(); break;
          case 71: all7(); break;
          case 98: describe(); break;
          case 96: OracleStandInLob.ops(this); break;
          case 118: case 115: auth(fn); break;
          case 103: xa.startEnd(this); break;
          case 104: xa.tran(this); break;
          // Any TTC function outside this list throws IOException, which ends the whole session
          // instead of returning an ORA error as Oracle does for requests it can handle.
          default: throw new IOException("function " + fn);
        }
      } catch (SQLException | SqlError e) {
        SqlError x = e instanceof SqlError ? (SqlError) e : ora((SQLException) e);
        w.o.reset(); // drop a partial answer
        if (cancel.end()) x = cancel.handshake();
        status(x.ora, 0, x.getMessage());
      }
    }

    /** Login (TTIFUN_OAUTH): 118 hands out a session key, 115 checks user and password XOR-ed with it. */
    void auth(int fn) throws Exception {
      w.rd();
      int ul = w.b4();
      w.b4(); w.rd();
      int n = w.b4();
      w.rd(); w.rd();
      String u = new String(w.rd(ul), w.cs), pw = null;
      for (int i = 0; i < n; i++) {
        w.b4();
        String k = w.str(w.clr());
        String v = w.b4() > 0 ? w.str(w.clr()) : "";
        w.b4();
        if ("AUTH_PASSWORD".equals(k)) pw = v;
      }
      if (fn == 118) {
        new Random().nextBytes(key);
        byte[] k = "AUTH_SESSKEY".getBytes(w.cs), v = HexFormat.of().formatHex(key).getBytes(w.cs);
        w.b(8); w.b2(1); w.vcs(k); w.vcs(v); w.b4(0);
      } else {
        byte[] p = HexFormat.of().parseHex(pw == null ? "" : pw);
        for (int i = 0; i < p.length; i++) p[i] ^= key[i % key.length];
        if (!u.equalsIgnoreCase(user) || !new String(p, StandardCharsets.UTF_8).equals(password))
          throw new SqlError(1017, "invalid username/password; logon denied");
        h2 = DriverManager.getConnection(url, user, password);
        h2.setAutoCommit(false);
        w.b(8); w.b2(0);
      }
      status(0, 0, null);
    }

    /** OALL7: parse and execute on a cursor, fetch its rows; or fetch only (options 0x40). */
    void all7() throws Exception {
      int opt = w.b4(), cid = (int) w.ub();
      w.rd();
      int len = w.b4();
      w.rd(); w.b4(); w.rd();
      int binds = w.b4();
      w.rd();
      int defs = w.b4();
      String sql = len > 0 ? new String(w.rd(len), w.cs) : null;
      int max = 1, sets = 1;
      for (int i = 0; i < 13; i++) { int v = w.b4(); if (i == 8) max = Math.max(v, 1); if (i == 1) sets = Math.max(v, 1); } // [8]: rows to fetch, [1]: bind rows
      int[][] bt = OracleStandInCalls.binds(w, binds), types = OracleStandInCalls.binds(w, defs); // defines: the bind layout
      List<Object[]> vals = OracleStandInCalls.values(w, bt, binds > 0 ? sets : 0);
      Cursor c = cursor(cid);
      int rows = 0;
      if ((opt & 0x20) != 0) {
        if (c.st != null) c.st.close();
        c.rs = null; c.rows = 0; c.st = h2.createStatement();
        cancel.begin(c);
        // ALTER SESSION statements are accepted and ignored here, so unlike in Oracle, session
        // settings such as NLS formats have no effect on later statements.
        if (tx.run(h2, sql) || SESSION.matcher(sql).matches()) { /* session settings H2 lacks: accepted */ }
        else if (binds > 0 || calls.owns(sql)) rows = calls.execute(this, c, sql, bt, vals);
        else if (c.st.execute(OracleStandInCalls.h2(sql))) { c.rs = c.st.getResultSet(); c.cols = columns(c.rs.getMetaData()); }
        else rows = c.st.getUpdateCount();
        if (cancel.end()) throw new SqlError(1013, "user requested cancel of current operation");
        if ((opt & 0x100) != 0) h2.commit();
      }
      if (c.rs != null) for (int i = 0; i < defs; i++) c.cols[i][0] = types[i][0];
      if ((opt & 0x40) == 0 || c.rs == null) { status(0, rows, null); return; }
      int n = 0;
      boolean more = true;
      while (n < max && (more = c.rs.next())) {
        w.b(7);
        for (int i = 0; i < c.cols.length; i++) value(c.rs, i + 1, c.cols[i][0]);
        n++;
      }
      byte[] data = w.o.toByteArray();
      w.o.reset();
      w.b(6); w.b(0); w.b2(c.cols.length); w.b2(n); w.b2(n); w.b2(0); w.b2(0); w.b2(0);
      w.raw(data);
      c.rows += n;
      if (more) status(0, c.rows, null); else status(1403, c.rows, "no data found");
    }

    /** TTIPRO: versions and client name in, banner, charset 873 (UTF-8) and national charset 2000 out. */
    void pro() throws IOException {
      while (w.rd() != 0) { /* versions */ }
      while (w.rd() != 0) { /* client name */ }
      w.raw(new byte[] {1, 6, 0});
      w.raw("stand-in".getBytes());
      w.raw(new byte[] {0, 0x69, 3, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x07, (byte) 0xD0, 0, 0});
      w.send();
    }

    void version() throws Exception {
      w.rd(); w.ub(); w.rd(); w.rd();
      byte[] b = BANNER.getBytes(w.cs);
      w.b(8); w.b2(b.length); w.raw(b); w.b4(VERSION);
      status(0, 0, null);
    }

    /** ODNY: describes an open cursor or a SQL text. */
    void describe() throws Exception {
      w.rd();
      int cid = (int) w.ub();
      boolean text = w.rd() != 0;
      int len = w.b4();
      w.b4(); w.rd(); w.rd();
      String sql = text ? new String(w.rd(len), w.cs) : null;
      if (sql != null && sql.matches("\\s*[\\w$#\".]+\\s*")) sql = "SELECT * FROM " + sql; // an object by name
      PreparedStatement ps = sql == null ? null : h2.prepareStatement(OracleStandInCalls.h2(sql));
      ResultSetMetaData md = ps != null ? ps.getMetaData() : cursor(cid).rs == null ? null : cursor(cid).rs.getMetaData();
      int[][] cols = columns(md);
      w.b(8); w.b2(cols.length);
      for (int i = 0; i < cols.length; i++) {
        int[] c = cols[i];
        w.b(c[0]); w.b(0); w.b(c[1]);
        if (c[0] == 2 || c[0] == 180 || c[0] == 181) w.b2(c[2]); else w.b(c[2]);
        w.b4(c[3]); w.b4(0); w.b4(0); w.vcs(null); w.b2(0); w.b2(873); w.b(1); w.b4(0);
        w.b(c[4]); w.b(0);
        w.vcs(md.getColumnLabel(i + 1).getBytes(w.cs));
        w.vcs(null); w.vcs(null); w.b4(0);
      }
      if (ps != null) ps.close();
      status(0, 0, null);
    }

    Cursor cursor(int cid) throws SqlError {
      Cursor c = cursors.get(cid);
      if (c == null) throw new SqlError(1001, "invalid cursor");
      return c;
    }

    /** Per column: Oracle type, precision, scale, max length, nullable. */
    int[][] columns(ResultSetMetaData md) throws SQLException {
      int[][] r = new int[md == null ? 0 : md.getColumnCount()][];
      for (int i = 0; i < r.length; i++) r[i] = column(md, i + 1);
      return r;
    }

    int[] column(ResultSetMetaData md, int i) throws SQLException {
      int p = md.getPrecision(i), sc = md.getScale(i), nl = md.isNullable(i) == 0 ? 0 : 1;
      switch (md.getColumnType(i)) {
        case Types.NUMERIC: case Types.DECIMAL:
          return "DECFLOAT".equals(md.getColumnTypeName(i)) ? new int[] {2, 0, -127, 22, nl} : new int[] {2, Math.min(p, 38), sc, 22, nl};
        case Types.INTEGER: return new int[] {2, 10, 0, 22, nl};
        case Types.BIGINT: return new int[] {2, 19, 0, 22, nl};
        case Types.SMALLINT: return new int[] {2, 5, 0, 22, nl};
        case Types.TINYINT: case Types.BOOLEAN: return new int[] {2, 3, 0, 22, nl};
        case Types.DOUBLE: case Types.REAL: case Types.FLOAT: return new int[] {2, 0, -127, 22, nl};
        case Types.DATE: return new int[] {12, 0, 0, 7, nl};
        case Types.TIMESTAMP: return sc == 0 ? new int[] {12, 0, 0, 7, nl} : new int[] {180, 0, sc, 11, nl};
        case Types.BINARY: case Types.VARBINARY: return p > 2000 ? new int[] {24, 0, 0, 0, nl} : new int[] {23, 0, 0, p, nl}; // LONG RAW
        case Types.TIMESTAMP_WITH_TIMEZONE: return new int[] {181, 0, sc, 13, nl};
        case Types.CHAR: return new int[] {96, 0, 0, Math.min(p, 2000), nl};
        case Types.BLOB: return new int[] {113, 0, 0, 86, nl};
        case Types.CLOB: return new int[] {112, 0, 0, 86, nl};
        case Types.NULL: return new int[] {1, 0, 0, 0, 1}; // NULL literal: VARCHAR2 of length 0
        case Types.VARCHAR: if (p > 4000) return new int[] {8, 0, 0, 0, nl}; // LONG
        default: return new int[] {1, 0, 0, Math.min(p, 4000), nl};
      }
    }

    /** One row value in the layout TTIRXDDataPacket reads: CLR value, then B2 indicator. */
    void value(ResultSet rs, int i, int type) throws SQLException {
      byte[] v = null;
      switch (type) {
        case 2: BigDecimal d = rs.getBigDecimal(i); if (d != null) v = OracleStandInWire.num(d); break;
        case 12: case 180: LocalDateTime t = rs.getObject(i, LocalDateTime.class); if (t != null) v = OracleStandInWire.date(t, type == 180); break;
        case 23: case 24: v = rs.getBytes(i); break;
        case 181: v = OracleStandInCalls.tstz(rs.getObject(i, java.time.OffsetDateTime.class)); break;
        case 112: OracleStandInLob.row(w, rs.getString(i)); return;
        case 113: OracleStandInLob.row(w, rs.getBytes(i)); return;
        default: String s = rs.getString(i); if (s != null) v = s.getBytes(w.cs);
      }
      w.clr(v);
      w.b2(v == null || v.length == 0 ? -1 : 0);
    }

    SqlError ora(SQLException e) {
      int c = e.getErrorCode(), o;
      switch (c) {
        case 42101: o = 955; break;
        case 42102: case 42103: case 42104: o = 942; break;
        case 42122: o = 904; break;
        case 23505: o = 1; break;
        case 23502: o = 1400; break;
        case 42000: case 42001: o = 900; break;
        case 22001: o = 12899; break;
        case 22018: o = 1722; break;
        case 22012: o = 1476; break;
        // Any H2 error without a mapping comes out as ORA-00600, which Oracle reserves for
        // internal errors, so clients see that number for ordinary failures too.
        default: o = 600;
      }
      // The message text is H2's own, with its trailing SQL echo and bracketed code tag removed,
      // not Oracle's wording for the same ORA number.
      return new SqlError(o, String.valueOf(e.getMessage()).replaceAll("(?s)(; SQL statement:.*| \\[\\d+-\\d+\\])$", ""));
    }

    /** Status message ending every call: rows processed, return code, message text. */
    void status(int code, int rows, String msg) throws IOException {
      w.b(4); w.b4(rows); w.b2(code); w.b2(0); w.b2(0); w.b2(0);
      if (code != 0) w.clr(msg.getBytes(w.cs));
      w.send();
    }
  }
}
