package com.lansadex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Stand-in Oracle server for tests: the cancel of OracleStandIn. While a statement runs on H2, a watcher thread reads
 * the socket; a MARKER packet from the client (a break, 01 00 01) cancels the H2 statement. The call then answers
 * with MARKER 01 00 01, waits for the client's MARKER 01 00 02 (reset), sends MARKER 01 00 02 and the status
 * ORA-01013. A break that arrives while no statement runs gets the same answer.
 */
final class OracleStandInCancel implements Runnable {
  private final OracleStandIn.Session s;
  private final InputStream in;
  private OracleStandIn.Cursor running;
  private boolean broke;

  OracleStandInCancel(OracleStandIn.Session s, InputStream in) {
    this.s = s;
    this.in = in;
    s.w.cancel = this;
    Thread t = new Thread(this, "OracleStandInCancel");
    t.setDaemon(true);
    t.start();
  }

  public void run() {
    try {
      while (true) {
        Thread.sleep(5);
        synchronized (this) {
          if (running != null && in.available() > 0 && s.w.packet() == 12) {
            s.w.pos = s.w.end;
            broke = true;
            try { running.st.cancel(); } catch (SQLException e) { /* closed: nothing runs */ }
          }
        }
      }
    } catch (Exception e) { /* session over */ }
  }

  /** The statement of c runs. */
  synchronized void begin(OracleStandIn.Cursor c) { running = c; }

  /** The statement ended; true when a break came. */
  synchronized boolean end() {
    running = null;
    return broke;
  }

  /** The markers answering a break, before its status; the error to report. */
  OracleStandIn.SqlError handshake() throws IOException {
    synchronized (this) { broke = false; }
    OracleStandInWire w = s.w;
    w.o.reset();
    w.packet(12, new byte[] {1, 0, 1});
    while (w.packet() != 12) { /* up to the reset */ }
    w.pos = w.end;
    w.packet(12, new byte[] {1, 0, 2});
    return new OracleStandIn.SqlError(1013, "user requested cancel of current operation");
  }

  /** A break read between calls. */
  void outside() throws IOException {
    s.status(1013, 0, handshake().getMessage());
  }
}
