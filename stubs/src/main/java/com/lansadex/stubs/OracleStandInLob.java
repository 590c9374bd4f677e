package com.lansadex.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in Oracle server for tests: the BLOB and CLOB values of OracleStandIn named by 86-byte locators ("LOB", kind,
 * id), and OLOBOPS (96) on them. A locator names a copy of the value H2 gave for the row (byte[] or String), or of a
 * temporary LOB; writes change the copy, and a bind of the locator hands it to H2 (locators update a copy). A bind
 * that is no locator is the value itself. Request as TTIFUN_OLOBOPS writes it for version 10 and later, a WRITE
 * followed by 0E + CLR data; a READ answers 0E + CLR data before the 08 message. Offsets are 1-based; amounts count
 * bytes, characters of a CLOB. TMPCREATE makes an empty value, a CLOB when the call carries a charset.
 */
final class OracleStandInLob {
  private static final Map<Long, Object> LOBS = new ConcurrentHashMap<>();
  private static final AtomicLong IDS = new AtomicLong();

  private static byte[] locator(Object v) {
    long id = IDS.incrementAndGet();
    LOBS.put(id, v);
    return ByteBuffer.allocate(86).put(new byte[] {'L', 'O', 'B', (byte) (v instanceof String ? 2 : 1)}).putLong(id).array();
  }

  private static Long id(byte[] l) {
    return l != null && l.length == 86 && l[0] == 'L' && l[1] == 'O' && l[2] == 'B' ? ByteBuffer.wrap(l, 4, 8).getLong() : null;
  }

  /** A LOB column value: B4 86 + locator, or B4 0 for NULL; then the indicator. */
  static void row(OracleStandInWire w, Object v) {
    w.vcs(v == null ? null : locator(v));
    w.b2(v == null ? -1 : 0);
  }

  /** A LOB bind of type 112 or 113: B4 length, CLR. */
  static Object bind(OracleStandInWire w, int t) throws IOException {
    w.b4();
    byte[] d = w.clr();
    Long id = id(d);
    Object v = id == null ? null : LOBS.get(id);
    return v != null || d == null ? v : t == 112 ? new String(d, w.cs) : d;
  }

  static void ops(OracleStandIn.Session s) throws Exception {
    OracleStandInWire w = s.w;
    int sf = w.rd(), sl = w.b4(), df = w.rd(), dl = w.b4();
    w.b4(); w.b4();
    boolean cs = w.rd() != 0;
    w.rd();
    boolean ifNull = w.rd() != 0;
    int op = w.b4();
    w.rd();
    int[] scn = new int[w.b4()];
    int off = w.b4() - 1;
    w.b4();
    boolean amt = w.rd() != 0;
    byte[] src = w.rd(sf != 0 ? sl : 0), dst = w.rd(df != 0 ? dl : 0);
    int charset = cs ? (int) w.ub() : 0;
    for (int i = 0; i < scn.length; i++) scn[i] = w.b4();
    int n = amt ? w.b4() : 0;
    byte[] data = op == 64 && w.rd() == 14 ? w.clr() : null;
    Long id = id(src);
    Object v = id == null ? null : LOBS.get(id);
    if (op == 272) v = cs ? "" : new byte[0];
    else if (v == null) throw new OracleStandIn.SqlError(22275, "invalid LOB locator specified");
    boolean clob = v instanceof String;
    int len = clob ? ((String) v).length() : ((byte[]) v).length;
    switch (op) {
      case 272: src = locator(v); break; // TMPCREATE
      case 273: LOBS.remove(id); break; // TMPFREE
      case 1: n = len; break; // GETLEN
      case 2: // READ
        off = Math.min(Math.max(off, 0), len);
        n = Math.min(n, len - off);
        w.b(14);
        w.clr(clob ? ((String) v).substring(off, off + n).getBytes(w.cs) : Arrays.copyOfRange((byte[]) v, off, off + n));
        break;
      case 32: // TRIM
        // A trim past the end keeps the value whole. Oracle rejects a new length above the current
        // one with ORA-22926.
        n = Math.min(n, len);
        LOBS.put(id, clob ? ((String) v).substring(0, n) : Arrays.copyOf((byte[]) v, n));
        break;
      case 64: // WRITE over the value from off, a gap filled with blanks or zeros
        if (data == null) data = new byte[0];
        if (clob) {
          StringBuilder b = new StringBuilder((String) v);
          while (b.length() < off) b.append(' ');
          String x = new String(data, w.cs);
          LOBS.put(id, b.replace(off, Math.min(b.length(), off + x.length()), x).toString());
          n = x.length();
        } else {
          byte[] b = Arrays.copyOf((byte[]) v, Math.max(len, off + data.length));
          System.arraycopy(data, 0, b, off, data.length);
          LOBS.put(id, b);
          n = data.length;
        }
    }
    w.b(8); w.raw(src); w.raw(dst);
    if (cs) w.b2(charset);
    if (amt) w.b4(n);
    if (ifNull) w.b2(0);
    for (int x : scn) w.b4(x);
    s.status(0, 0, null);
  }
}
