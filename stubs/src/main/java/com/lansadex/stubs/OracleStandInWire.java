package com.lansadex.stubs;

import java.io.*;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.time.LocalDateTime;

/** Stand-in Oracle server for tests: TNS packets and TTC value encodings of OracleStandIn. */
final class OracleStandInWire {
  private final InputStream in;
  private final OutputStream out;
  byte[] pk = new byte[2048];
  int pos, end, type;
  OracleStandInCancel cancel; // answers a break between calls
  final ByteArrayOutputStream o = new ByteArrayOutputStream();
  final Charset cs = Charset.forName("UTF-8"); // AL32UTF8 (873), as TTIPRO reports

  OracleStandInWire(InputStream in, OutputStream out) { this.in = in; this.out = out; }

  /** Reads one whole packet; its body lands in pk[0..end). */
  int packet() throws IOException {
    byte[] h = new byte[8];
    full(h, 8);
    int len = ((h[0] & 255) << 8) | (h[1] & 255);
    if (pk.length < len) pk = new byte[len];
    full(pk, len - 8);
    pos = 0; end = len - 8;
    return type = h[4];
  }

  private void full(byte[] b, int n) throws IOException {
    for (int r = 0, k; r < n; r += k)
      if ((k = in.read(b, r, n - r)) < 0) throw new EOFException();
  }

  /** Next byte of the TTC stream, which runs on across DATA packets (their 2 flag bytes skipped). */
  int rd() throws IOException {
    while (pos >= end) {
      if (packet() == 6) {
        if ((pk[1] & 0x40) != 0) throw new EOFException(); // EOF data flag
        pos = 2;
      } else {
        pos = end; // markers and others carry no TTC data
        if (type == 12 && cancel != null) cancel.outside();
      }
    }
    return pk[pos++] & 255;
  }

  byte[] rd(int n) throws IOException {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) rd();
    return b;
  }

  /** B2, B4 and SB8: length byte (bit 7 = sign) then a big-endian magnitude. */
  long ub() throws IOException {
    int l = rd();
    long v = 0;
    for (int i = l & 0x7F; i > 0; i--) v = v << 8 | rd();
    return (l & 0x80) != 0 ? -v : l == 4 ? (int) v : v;
  }

  int b4() throws IOException { return (int) ub(); }

  /** CLR value; null for the null/empty forms. */
  byte[] clr() throws IOException {
    int l = rd();
    if (l == 0 || l == 0xFD || l == 0xFF) return null;
    if (l != 0xFE) return rd(l);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int n = rd(); n > 0; n = rd()) b.writeBytes(rd(n));
    return b.toByteArray();
  }

  String str(byte[] b) { return b == null ? null : new String(b, cs); }

  // ---- reply writers
  void b(int v) { o.write(v); }

  void raw(byte[] b) { o.writeBytes(b); }

  void b2(int v) {
    int m = Math.abs(v), s = v < 0 ? 0x80 : 0;
    if (m == 0) b(0);
    else if (m < 256) { b(s | 1); b(m); }
    else { b(s | 2); b(m >> 8); b(m); }
  }

  void b4(int v) {
    int n = v < 0 ? 4 : v == 0 ? 0 : v < 256 ? 1 : v < 65536 ? 2 : v < 1 << 24 ? 3 : 4;
    b(n);
    for (int i = n - 1; i >= 0; i--) b(v >> (8 * i));
  }

  /** CLR: 00 for null/empty, one length byte up to 252 bytes, else FE + chunks of 252 + 00. */
  void clr(byte[] d) {
    int n = d == null ? 0 : d.length;
    if (n <= 252) { b(n); if (n > 0) raw(d); return; }
    b(0xFE);
    for (int p = 0; p < n; p += 252) { int k = Math.min(252, n - p); b(k); o.write(d, p, k); }
    b(0);
  }

  void vcs(byte[] d) { b4(d == null ? 0 : d.length); if (d != null && d.length > 0) clr(d); }

  /** Sends the reply as DATA packets of at most 2048 bytes; the last one is kept below 2000. */
  void send() throws IOException {
    byte[] d = o.toByteArray();
    o.reset();
    int p = 0;
    do {
      int r = d.length - p, n = r + 10 < 2000 ? r : r + 10 <= 2048 ? 1990 : 2038;
      byte[] b = new byte[n + 2];
      System.arraycopy(d, p, b, 2, n);
      packet(6, b);
      p += n;
    } while (p < d.length);
  }

  void packet(int t, byte[] body) throws IOException {
    int l = body.length + 8;
    out.write(new byte[] {(byte) (l >> 8), (byte) l, 0, 0, (byte) t, 0, 0, 0});
    out.write(body);
    out.flush();
  }

  /** Oracle NUMBER: exponent byte + base-100 digits; negatives complemented, with a 102 terminator. */
  static byte[] num(BigDecimal v) {
    // There is no range check. Oracle rejects magnitudes of 1E126 and above with ORA-01426, but
    // here the exponent byte wraps: 1E126 gives 0xC0 + 64.
    v = v.round(new MathContext(38)).stripTrailingZeros();
    if (v.signum() == 0) return new byte[] {(byte) 0x80};
    boolean neg = v.signum() < 0;
    String d = v.unscaledValue().abs().toString();
    int p = d.length() - v.scale();
    if ((p & 1) != 0) { d = "0" + d; p++; }
    if ((d.length() & 1) != 0) d += "0";
    int n = d.length() / 2, e = 0xC0 + p / 2;
    byte[] r = new byte[n + (neg && n < 20 ? 2 : 1)];
    r[0] = (byte) (neg ? 0xFF - e : e);
    for (int i = 0; i < n; i++) {
      int x = Integer.parseInt(d.substring(2 * i, 2 * i + 2));
      r[i + 1] = (byte) (neg ? 101 - x : x + 1);
    }
    if (r.length > n + 1) r[n + 1] = 102;
    return r;
  }

  /** DATE (7 bytes) or TIMESTAMP (11 bytes: + nanoseconds big-endian). */
  static byte[] date(LocalDateTime t, boolean ts) {
    int y = t.getYear(), ns = t.getNano();
    byte[] r = {(byte) (y / 100 + 100), (byte) (y % 100 + 100), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
      (byte) (t.getHour() + 1), (byte) (t.getMinute() + 1), (byte) (t.getSecond() + 1), (byte) (ns >> 24),
      (byte) (ns >> 16), (byte) (ns >> 8), (byte) ns};
    return ts ? r : java.util.Arrays.copyOf(r, 7);
  }
}
