package com.lansadex.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.*;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

/**
 * Stand-in Oracle server for tests: the binds of OracleStandIn's OALL7 (descriptors, rows of IN values, a row per
 * parameter set as an H2 batch), and a small PL/SQL subset run on H2. CREATE PROCEDURE/FUNCTION keeps the routine;
 * its body may hold `v := expr;`, `OPEN v FOR query;`, `RETURN expr;`, `NULL;` and SQL statements, each run by H2
 * with the variables as parameters. The driver's blocks `BEGIN p(:1, ...); END;` and `BEGIN :1 := f(:2, ...); END;`
 * call them; the OUT binds come back as 0B IOV and 07 values, a REF CURSOR as the id of a new cursor.
 */
final class OracleStandInCalls {
  static final class Routine { String[] params, locals; int[] modes; List<String> body = new ArrayList<>(); }
  private static final Pattern MARK = Pattern.compile("'[^']*'|:\\w+"), WORD = Pattern.compile("'[^']*'|[\\w$#]+"),
    STMT = Pattern.compile("('[^']*'|[^';])+"), TABLE = Pattern.compile("(?is)\\s*(CREATE|ALTER)\\s+TABLE\\b.*"),
    ROUTINE = Pattern.compile("(?is)\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION)\\s+([\\w$#]+)\\s*(\\((.*?)\\))?"
      + "\\s*(RETURN\\s+[\\w$#]+\\s*)?(IS|AS)\\b(.*?)\\bBEGIN\\b(.*)\\bEND\\b\\s*[\\w$#]*\\s*;?\\s*"),
    CALL = Pattern.compile("(?is)\\s*BEGIN\\s+(:\\w+\\s*:=\\s*)?([\\w$#]+)\\s*(\\((.*)\\))?\\s*;\\s*END\\s*;?\\s*"),
    ASSIGN = Pattern.compile("(?is)\\s*([\\w$#]+)\\s*:=(.*)"), OPEN = Pattern.compile("(?is)\\s*OPEN\\s+([\\w$#]+)\\s+FOR\\b(.*)"),
    RETURN = Pattern.compile("(?is)\\s*RETURN\\b(.*)");
  private final Map<String, Routine> routines = new ConcurrentHashMap<>();

  /** Bind markers :n / :name become ?; LONG columns of a table become long VARCHARs (H2 reads LONG as BIGINT). */
  static String h2(String sql) {
    sql = MARK.matcher(sql).replaceAll(m -> m.group().startsWith("'") ? Matcher.quoteReplacement(m.group()) : "?");
    return TABLE.matcher(sql).matches() ? sql.replaceAll("(?i)\\bLONG\\b(?!\\s+RAW)", "VARCHAR(1000000000)") : sql;
  }

  /** Bind descriptors as OALL7 sends them: {type, flags (1 IN, 2 OUT), length}. */
  static int[][] binds(OracleStandInWire w, int n) throws IOException {
    int[][] b = new int[n][];
    for (int i = 0; i < n; i++) {
      int t = w.rd(), f = w.rd();
      w.rd();
      if (t == 2 || t == 180 || t == 181 || t == 231) w.ub(); else w.rd();
      b[i] = new int[] {t, f, w.b4()};
      w.b4(); w.b4(); w.b4(); w.ub(); w.ub(); w.rd(); w.b4();
    }
    return b;
  }

  /** The rows of IN values: 07, then the values in bind order, a long value (length 32767) after the others. */
  static List<Object[]> values(OracleStandInWire w, int[][] b, int sets) throws IOException {
    List<Object[]> rows = new ArrayList<>();
    for (int k = 0; k < sets; k++) {
      if (w.rd() != 7) throw new IOException("bind row");
      Object[] v = new Object[b.length];
      int lng = -1;
      for (int i = 0; i < b.length; i++)
        if ((b[i][1] & 1) != 0) { if (b[i][2] == 32767) lng = i; else v[i] = value(w, b[i][0]); }
      if (lng >= 0) v[lng] = value(w, b[lng][0]);
      rows.add(v);
    }
    return rows;
  }

  private static Object value(OracleStandInWire w, int t) throws IOException {
    if (t == 112 || t == 113) return OracleStandInLob.bind(w, t);
    byte[] d = w.clr();
    if (d == null || d.length == 0 || t == 102) return null; // '' is NULL; a REF CURSOR goes in empty
    switch (t) {
      case 2: return number(d);
      case 12: case 180:
        return LocalDateTime.of(((d[0] & 255) - 100) * 100 + (d[1] & 255) - 100, d[2], d[3], d[4] - 1, d[5] - 1, d[6] - 1,
          d.length < 11 ? 0 : (d[7] & 255) << 24 | (d[8] & 255) << 16 | (d[9] & 255) << 8 | d[10] & 255);
      case 23: case 24: return d;
      default: return new String(d, w.cs);
    }
  }

  /** Oracle NUMBER to BigDecimal, the mirror of OracleStandInWire.num. */
  static BigDecimal number(byte[] d) {
    int e = d[0] & 255;
    boolean neg = e < 0x80;
    int exp = (neg ? 255 - e : e) - 193;
    BigDecimal v = BigDecimal.ZERO;
    for (int i = 1; i < d.length && !(neg && d[i] == 102); i++)
      v = v.add(BigDecimal.valueOf(neg ? 101 - (d[i] & 255) : (d[i] & 255) - 1).scaleByPowerOfTen(2 * (exp - i + 1)));
    return neg ? v.negate() : v;
  }

  /** TIMESTAMP WITH TIME ZONE, 13 bytes: the UTC date and time as TIMESTAMP, then zone hours + 20, minutes + 60. */
  static byte[] tstz(OffsetDateTime t) {
    if (t == null) return null;
    byte[] d = Arrays.copyOf(OracleStandInWire.date(t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), true), 13);
    int m = t.getOffset().getTotalSeconds() / 60;
    d[11] = (byte) (m / 60 + 20);
    d[12] = (byte) (m % 60 + 60);
    return d;
  }

  /** What execute() runs instead of a plain H2 statement. */
  boolean owns(String sql) {
    return ROUTINE.matcher(sql).matches() || CALL.matcher(sql).matches();
  }

  /** Runs sql with the bind rows (several: a batch); returns the row count; a query leaves its result set in c. */
  int execute(OracleStandIn.Session s, OracleStandIn.Cursor c, String sql, int[][] b, List<Object[]> rows) throws Exception {
    Matcher m = ROUTINE.matcher(sql);
    if (m.matches()) { define(m); return 0; }
    if ((m = CALL.matcher(sql)).matches()) {
      for (Object[] r : rows.isEmpty() ? Collections.singletonList(new Object[0]) : rows) call(s, m, b, r);
      return 0;
    }
    PreparedStatement ps = s.h2.prepareStatement(h2(sql));
    c.st.close();
    c.st = ps;
    int n = 0;
    for (Object[] r : rows) {
      for (int i = 0; i < r.length; i++) ps.setObject(i + 1, r[i]);
      if (rows.size() > 1) n += ps.executeUpdate(); // row by row: Oracle stops an array execute at the first row that fails
    }
    if (rows.size() > 1) return n;
    if (ps.execute()) { c.rs = ps.getResultSet(); c.cols = s.columns(c.rs.getMetaData()); }
    else n = ps.getUpdateCount();
    return n;
  }

  private void define(Matcher m) {
    Routine r = new Routine();
    String[] ps = m.group(5) == null ? new String[0] : m.group(5).trim().split("\\s*,\\s*");
    r.params = new String[ps.length];
    r.modes = new int[ps.length];
    for (int i = 0; i < ps.length; i++) {
      String[] p = ps[i].toUpperCase().split("\\s+");
      r.params[i] = p[0];
      r.modes[i] = p[1].equals("OUT") ? 2 : p[1].equals("IN") && p[2].equals("OUT") ? 3 : 1;
    }
    r.locals = Arrays.stream(m.group(8).split(";")).map(String::trim).filter(x -> !x.isEmpty())
      .map(x -> x.split("\\s+")[0].toUpperCase()).toArray(String[]::new);
    Matcher st = STMT.matcher(m.group(9));
    while (st.find()) if (!st.group().isBlank()) r.body.add(st.group().trim());
    // A routine of the same name is replaced even without OR REPLACE, and its body is not checked
    // here. Oracle raises ORA-00955 for an existing name and compiles the body at CREATE.
    routines.put(m.group(3).toUpperCase(), r);
  }

  /** One call: IN values from the binds, the body on H2, then the OUT binds (and the function value) as IOV + 07. */
  private void call(OracleStandIn.Session s, Matcher m, int[][] b, Object[] in) throws Exception {
    Routine r = routines.get(m.group(2).toUpperCase());
    if (r == null) throw new OracleStandIn.SqlError(6550, "PLS-00201: identifier '" + m.group(2) + "' must be declared");
    Map<String, Object> vars = new HashMap<>();
    int[] bind = new int[r.params.length];
    int k = m.group(1) != null ? 1 : 0;
    List<String> args = new ArrayList<>();
    for (Matcher a = STMT.matcher(m.group(4) == null ? "" : m.group(4).replace(',', ';')); a.find(); ) args.add(a.group().trim());
    // Every parameter needs an argument, given by position. Oracle also accepts fewer arguments
    // when the rest have DEFAULT values, and it accepts named notation (p => :1), which this stub
    // cannot parse.
    if (args.size() != r.params.length) throw new OracleStandIn.SqlError(6550, "PLS-00306: wrong number or types of arguments");
    for (int i = 0; i < bind.length; i++) {
      boolean mark = args.get(i).startsWith(":");
      bind[i] = mark ? k++ : -1;
      vars.put(r.params[i], mark ? in[bind[i]] : eval(s, args.get(i), vars));
    }
    for (String l : r.locals) vars.put(l, null);
    Object result = run(s, r, vars);
    OracleStandInWire w = s.w;
    boolean any = false;
    for (int[] x : b) any |= (x[1] & 2) != 0;
    if (!any) return;
    Object[] out = new Object[b.length];
    out[0] = result;
    for (int i = 0; i < bind.length; i++) if (bind[i] >= 0 && (r.modes[i] & 2) != 0) out[bind[i]] = vars.get(r.params[i]);
    w.b(11); w.b(0); w.b2(b.length); w.b2(1); w.b2(1); w.b2(0);
    for (int[] x : b) w.b(x[1]);
    w.b(7);
    for (int i = 0; i < b.length; i++) if ((b[i][1] & 2) != 0) out(w, b[i][0], out[i]);
  }

  private Object run(OracleStandIn.Session s, Routine r, Map<String, Object> vars) throws SQLException {
    // A statement outside these forms, including IF, loops and exception blocks, goes to H2 as
    // SQL, unlike Oracle, which runs full PL/SQL.
    for (String st : r.body) {
      Matcher m;
      if ((m = ASSIGN.matcher(st)).matches()) vars.put(m.group(1).toUpperCase(), eval(s, m.group(2), vars));
      else if ((m = RETURN.matcher(st)).matches()) return eval(s, m.group(1), vars);
      else if ((m = OPEN.matcher(st)).matches()) {
        OracleStandIn.Cursor c = new OracleStandIn.Cursor();
        c.st = prepare(s, m.group(2), vars);
        c.rs = ((PreparedStatement) c.st).executeQuery();
        c.cols = s.columns(c.rs.getMetaData());
        s.cursors.put(s.nextCursor, c);
        vars.put(m.group(1).toUpperCase(), s.nextCursor++);
      } else if (!st.equalsIgnoreCase("NULL")) try (PreparedStatement ps = prepare(s, st, vars)) { ps.execute(); }
    }
    return null;
  }

  private Object eval(OracleStandIn.Session s, String expr, Map<String, Object> vars) throws SQLException {
    try (PreparedStatement ps = prepare(s, "SELECT " + expr + " FROM DUAL", vars); ResultSet rs = ps.executeQuery()) {
      rs.next();
      return rs.getObject(1);
    }
  }

  /** The variables in sql become parameters; numbers typed, as H2 would otherwise take the other operand's type. */
  private PreparedStatement prepare(OracleStandIn.Session s, String sql, Map<String, Object> vars) throws SQLException {
    List<Object> args = new ArrayList<>();
    StringBuilder b = new StringBuilder();
    Matcher m = WORD.matcher(sql);
    while (m.find()) {
      String g = m.group(), v = g.toUpperCase();
      boolean var = vars.containsKey(v);
      if (var) args.add(vars.get(v));
      m.appendReplacement(b, Matcher.quoteReplacement(!var ? g : vars.get(v) instanceof Number ? "CAST(? AS NUMBER)" : "?"));
    }
    m.appendTail(b);
    PreparedStatement ps = s.h2.prepareStatement(b.toString());
    for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
    return ps;
  }

  /** An OUT value by its bind type, then the B2 indicator. */
  private static void out(OracleStandInWire w, int t, Object v) {
    byte[] d = null;
    if (v != null) switch (t) {
      case 102: int id = ((Number) v).intValue(); d = id < 256 ? new byte[] {1, (byte) id} : new byte[] {2, (byte) (id >> 8), (byte) id}; break;
      case 2: d = OracleStandInWire.num(new BigDecimal(v.toString())); break;
      case 12: case 180: d = OracleStandInWire.date(v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime() : (LocalDateTime) v, t == 180); break;
      case 23: d = (byte[]) v; break;
      default: d = (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString()).getBytes(w.cs);
    }
    w.clr(d);
    w.b2(d == null ? -1 : 0);
  }
}
