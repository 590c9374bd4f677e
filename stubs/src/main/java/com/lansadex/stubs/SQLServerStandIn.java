/*
 * Imitates a database server over TDS 7.1, but every statement runs on an embedded H2 database in
 * MSSQLServer mode. What a statement accepts and returns, and how it fails, therefore follows H2
 * and not a real server's engine. It listens on loopback only and admits one user name and
 * password.
 */
package com.lansadex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * STAND-IN FOR TESTS, not a database server: a TDS 7.1 listener on loopback that answers what the
 * lansadex SQL Server driver sends. LOGIN7 is checked against the user and password it was started
 * with; SQL batches are split at ";" into statements that an embedded H2 database
 * (MODE=MSSQLServer) runs, and every result goes back as TDS tokens. PRINT is evaluated by H2 and
 * sent as an INFO token. One thread per connection.
 * Start: java -cp ... com.lansadex.stubs.SQLServerStandIn port user password
 */
public final class SQLServerStandIn implements Closeable {
    private static final Charset CP1252 = Charset.forName("windows-1252");
    // LCID 0x0409, case-insensitive, sort id 52: code page 1252
    static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
    private final ServerSocket server;
    private final String user, password;
    private final List<Socket> sessions = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        SQLServerStandIn s = new SQLServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SQL Server stand-in listening on localhost:" + s.getPort());
    }

    /** Port 0 picks a free port. */
    public SQLServerStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "sqlserver-stand-in").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Also drops the open sessions, as a server that stops. */
    public void close() throws IOException {
        server.close();
        synchronized (sessions) {
            for (Socket s : sessions)
                s.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                synchronized (sessions) {
                    sessions.add(s);
                }
                Thread t = new Thread(() -> session(s));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    /** Little-endian token writer. */
    static final class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s16(int v) { return b(v).b(v >> 8); }
        Out s32(int v) { return s16(v).s16(v >> 16); }
        Out s64(long v) { return s32((int) v).s32((int) (v >> 32)); }
        Out ucs(String s) { write(s.getBytes(StandardCharsets.UTF_16LE), 0, s.length() * 2); return this; }
        Out bvc(String s) { return b(s.length()).ucs(s); }
        Out bytes(byte[] v) { write(v, 0, v.length); return this; }
    }

    private void session(Socket s) {
        Connection h2 = null;
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            SQLServerStandInSession.begin(in);
            OutputStream out = sock.getOutputStream();
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            if (readMessage(in, msg) != 0x10)
                return;
            byte[] l = msg.toByteArray();
            int packetSize = le32(l, 8);
            packetSize = packetSize < 512 ? 4096 : Math.min(packetSize, 32767);
            String u = loginString(l, 40, false), p = loginString(l, 44, true), db = loginString(l, 68, false);
            Out o = new Out();
            if (!user.equals(u) || !password.equals(p)) {
                message(o, 0xAA, 18456, 1, 14, "Login failed for user '" + u + "'.");
                done(o, 0xFD, 2, 0, 0);
                send(out, o, packetSize);
                return;
            }
            if (db.isEmpty())
                db = "master";
            h2 = DriverManager.getConnection("jdbc:h2:mem:sqlserver" + getPort() + "_" + db.replaceAll("\\W", "_")
                + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
            Out e = new Out().b(1).bvc(db).bvc("master");
            o.b(0xE3).s16(e.size()).bytes(e.toByteArray());
            // Every session and every character column reports this one fixed collation, whatever
            // collation a real server's database or column would have.
            o.b(0xE3).s16(8).b(7).b(5).bytes(COLLATION).b(0);
            e = new Out().b(4).bvc("" + packetSize).bvc("4096");
            o.b(0xE3).s16(e.size()).bytes(e.toByteArray());
            String prog = "stand-in";
            o.b(0xAD).s16(10 + prog.length() * 2).b(1).bytes(new byte[] { 0x71, 0, 0, 1 }).bvc(prog).bytes(new byte[] { 8, 0, 0, 1 });
            done(o, 0xFD, 0, 0, 0);
            send(out, o, packetSize);
            while (true) {
                int type = readMessage(in, msg);
                o = new Out();
                if (type == 1)
                    h2 = batch(h2, new String(msg.toByteArray(), StandardCharsets.UTF_16LE), o);
                else if (type == 3)
                    SQLServerStandInRPC.rpc(h2, msg.toByteArray(), o);
                else if (type == 14)
                    h2 = SQLServerStandInXA.request(h2, msg.toByteArray(), o);
                else if (type != 6) {
                    message(o, 0xAA, 50000, 1, 16, "The stand-in does not answer TDS message type " + type + ".");
                    done(o, 0xFD, 2, 0, 0);
                }
                send(out, SQLServerStandInSession.reply(type, msg, o), packetSize);
            }
        } catch (IOException | SQLException | RuntimeException end) {
        } finally {
            try {
                if (h2 != null)
                    h2.close();
            } catch (SQLException ignore) {
            }
        }
    }

    static int readMessage(DataInputStream in, ByteArrayOutputStream msg) throws IOException {
        msg.reset();
        int type, status;
        do {
            type = in.readUnsignedByte();
            status = in.readUnsignedByte();
            byte[] b = new byte[in.readUnsignedShort() - 8];
            in.readInt();
            in.readFully(b);
            msg.write(b);
        } while ((status & 1) == 0);
        return type;
    }

    private static void send(OutputStream out, Out o, int packetSize) throws IOException {
        byte[] b = o.toByteArray();
        int pos = 0, id = 1;
        do {
            int n = Math.min(packetSize - 8, b.length - pos);
            boolean last = pos + n == b.length;
            out.write(new byte[] { 4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0 });
            out.write(b, pos, n);
            pos += n;
        } while (pos < b.length);
        out.flush();
    }

    private static int le32(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    /** A LOGIN7 string by its offset/length entry; the password is de-obfuscated. */
    private static String loginString(byte[] l, int entry, boolean password) {
        int off = (l[entry] & 0xFF) | (l[entry + 1] & 0xFF) << 8, len = 2 * ((l[entry + 2] & 0xFF) | (l[entry + 3] & 0xFF) << 8);
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            int v = l[off + i] & 0xFF;
            if (password) {
                v ^= 0xA5;
                v = (v >> 4 | v << 4) & 0xFF;
            }
            b[i] = (byte) v;
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    static void done(Out o, int token, int status, int cmd, int count) {
        o.b(token).s16(status).s16(cmd).s32(count);
    }

    /** ERROR (0xAA) or INFO (0xAB) token. */
    static void message(Out o, int token, int number, int state, int cls, String text) {
        o.b(token).s16(12 + 2 * text.length() + 2 * "stand-in".length()).s32(number).b(state).b(cls)
            .s16(text.length()).ucs(text).bvc("stand-in").b(0).s16(1);
    }

    /** Splits at ";" outside quotes, brackets and comments. */
    static List<String> split(String sql) {
        // A real server parses the whole batch. Here statements are found only by ";", so two
        // statements with no semicolon between them reach H2 as one text.
        List<String> list = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end = c == '\'' ? sql.indexOf('\'', i + 1) : c == '"' ? sql.indexOf('"', i + 1) : c == '[' ? sql.indexOf(']', i + 1)
                : sql.startsWith("--", i) ? sql.indexOf('\n', i) : sql.startsWith("/*", i) ? sql.indexOf("*/", i) + 1 : i;
            i = end < 0 ? sql.length() : end;
            if (c == ';') {
                list.add(sql.substring(start, i));
                start = i + 1;
            }
        }
        list.add(sql.substring(start));
        list.removeIf(x -> x.trim().isEmpty());
        return list;
    }

    private static Connection batch(Connection h2, String sql, Out o) {
        if ((sql = SQLServerStandInRPC.batch(h2, sql, o)) == null)
            return h2;
        List<String> list = split(sql);
        if (list.isEmpty())
            done(o, 0xFD, 0, 0, 0);
        for (int i = 0; i < list.size() && !SQLServerStandInSession.attentionWaiting(); i++) {
            String stmt = list.get(i).trim(), verb = stmt.split("\\s+", 2)[0].toLowerCase();
            int more = i < list.size() - 1 ? 1 : 0;
            try (Statement st = h2.createStatement()) {
                Connection c = SQLServerStandInSession.statement(h2, stmt, o, more);
                if (c != null) {
                    h2 = c;
                } else if (verb.equals("print")) {
                    // The PRINT expression is evaluated as an H2 SELECT, so its functions and
                    // conversions follow H2's rules.
                    try (ResultSet r = st.executeQuery("SELECT " + stmt.substring(5))) {
                        r.next();
                        message(o, 0xAB, 0, 1, 0, r.getString(1));
                    }
                    done(o, 0xFD, more, 0, 0);
                } else if (SQLServerStandInRPC.exec(h2, stmt, new HashMap<>(), new HashMap<>(), o)) {
                    done(o, 0xFD, more, 0, 0);
                } else if (st.execute(stmt)) {
                    done(o, 0xFD, more | 0x10, 0xC1, rows(st.getResultSet(), o));
                } else {
                    int cmd = verb.equals("insert") ? 0xC3 : verb.equals("delete") ? 0xC4 : verb.equals("update") ? 0xC5 : 0;
                    done(o, 0xFD, more | (cmd != 0 ? 0x10 : 0), cmd, st.getUpdateCount());
                }
            } catch (SQLException e) {
                SQLServerStandInRPC.error(e, o);
                done(o, 0xFD, more | 2, 0, 0);
            }
        }
        return h2;
    }

    /** H2 error code to SQL Server number and class. */
    static int[] mapError(int h2) {
        // Only these H2 codes get a real server error number and class. Every other failure is
        // reported as 50000, class 16, with H2's message text.
        switch (h2) {
            case 42102: case 42103: case 42104: return new int[] { 208, 16 };
            case 42122: return new int[] { 207, 16 };
            case 42101: return new int[] { 2714, 16 };
            case 42000: case 42001: return new int[] { 102, 15 };
            case 23505: return new int[] { 2627, 14 };
            case 23502: return new int[] { 515, 16 };
            case 23503: case 23506: return new int[] { 547, 16 };
            case 22012: return new int[] { 8134, 16 };
            case 22018: return new int[] { 245, 16 };
            default: return new int[] { 50000, 16 };
        }
    }

    /** TDS type of an H2 column: INTN, BITN, FLTN, DECIMALN/NUMERICN, DATETIMN, BIGCHAR, BIGBINARY, BIGVARBIN, else NVARCHAR. */
    private static int tdsType(int jdbc) {
        switch (jdbc) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: return 0x26;
            case Types.BOOLEAN: case Types.BIT: return 0x68;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return 0x6D;
            case Types.DECIMAL: return 0x6A;
            case Types.NUMERIC: return 0x6C;
            case Types.TIMESTAMP: case Types.DATE: case Types.TIME: return 0x6F;
            case Types.CHAR: return 0xAF;
            case Types.BINARY: return 0xAD;
            case Types.VARBINARY: return 0xA5;
            default: return 0xE7;
        }
    }

    /** COLMETADATA, one ROW per H2 row; returns the row count. */
    static int rows(ResultSet r, Out o) throws SQLException {
        ResultSetMetaData md = r.getMetaData();
        int n = md.getColumnCount();
        int[] type = new int[n], len = new int[n], scale = new int[n];
        o.b(0x81).s16(n);
        for (int i = 0; i < n; i++) {
            int jdbc = md.getColumnType(i + 1), prec = md.getPrecision(i + 1);
            type[i] = SQLServerStandInSession.longType(jdbc, prec, tdsType(jdbc));
            len[i] = jdbc == Types.BIGINT ? 8 : jdbc == Types.REAL ? 4 : jdbc == Types.INTEGER ? 4 : type[i] == 0x26 ? 2
                : type[i] == 0x68 ? 1 : type[i] == 0x6D || type[i] == 0x6F ? 8 : type[i] == 0x6A || type[i] == 0x6C ? 17
                : type[i] == 0xE7 ? 2 * Math.min(Math.max(prec, 1), 4000) : Math.min(Math.max(prec, 1), 8000);
            o.s16(0).s16(md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 1).b(type[i]);
            if (type[i] >= 0xA5) {
                o.s16(len[i]);
                if (type[i] == 0xAF || type[i] == 0xE7)
                    o.bytes(COLLATION);
            } else if (!SQLServerStandInSession.longTypeInfo(o, type[i])) {
                o.b(len[i]);
                if (len[i] == 17) {
                    int p = Math.min(prec, 38);
                    scale[i] = Math.min(md.getScale(i + 1), p);
                    o.b(p).b(scale[i]);
                }
            }
            o.bvc(md.getColumnLabel(i + 1));
        }
        int count = 0;
        while (r.next()) {
            count++;
            o.b(0xD1);
            for (int i = 0; i < n; i++)
                value(r, i + 1, type[i], len[i], scale[i], o);
        }
        return count;
    }

    private static void value(ResultSet r, int c, int type, int len, int scale, Out o) throws SQLException {
        Object v = r.getObject(c);
        if (v == null) {
            if (type >= 0xA5)
                o.s16(0xFFFF);
            else
                o.b(0);
            return;
        }
        switch (type) {
            case 0x26:
                o.b(len);
                long x = r.getLong(c);
                for (int i = 0; i < len; i++, x >>= 8)
                    o.b((int) x);
                break;
            case 0x68:
                o.b(1).b(r.getBoolean(c) ? 1 : 0);
                break;
            case 0x6D:
                if (len == 4)
                    o.b(4).s32(Float.floatToIntBits(r.getFloat(c)));
                else
                    o.b(8).s64(Double.doubleToLongBits(r.getDouble(c)));
                break;
            case 0x6A: case 0x6C:
                BigInteger u = r.getBigDecimal(c).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
                o.b(17).b(u.signum() < 0 ? 0 : 1);
                byte[] m = u.abs().toByteArray();
                for (int i = 0; i < 16; i++)
                    o.b(i < m.length ? m[m.length - 1 - i] : 0);
                break;
            case 0x6F:
                LocalDateTime t = r.getTimestamp(c).toLocalDateTime();
                long ms = t.toLocalTime().toNanoOfDay() / 1000000;
                o.b(8).s32((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate())).s32((int) ((ms * 3 + 5) / 10));
                break;
            case 0xAD: case 0xA5:
                byte[] b = r.getBytes(c);
                o.s16(b.length).bytes(b);
                break;
            case 0x22: case 0x23: case 0x63:
                SQLServerStandInSession.longValue(r, c, type, o);
                break;
            default:
                String s = r.getString(c);
                byte[] e = type == 0xAF ? s.getBytes(CP1252) : s.getBytes(StandardCharsets.UTF_16LE);
                o.s16(e.length).bytes(e);
        }
    }
}
