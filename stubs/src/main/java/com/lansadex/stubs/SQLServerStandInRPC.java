/*
 * Keeps stored procedures and prepared statements in memory as text. A recorded procedure body is
 * run statement by statement on H2 only when called. Only "SELECT @v =", RETURN and exec get T-SQL
 * meaning there; anything else, such as DECLARE, SET, IF or WHILE, goes to H2 as written.
 */
package com.lansadex.stubs;

import com.lansadex.stubs.SQLServerStandIn.Out;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN FOR TESTS, part of SQLServerStandIn: RPC messages (several separated by 0x80) by name:
 * sp_executesql, sp_prepexec, sp_execute, sp_unprepare, the catalog procedures, and procedures
 * made by a CREATE PROCEDURE batch, whose parameter list is recorded. Statements run on H2 with
 * each @variable bound as CAST(? AS its type); in a body "SELECT @v = expr, ..." sets variables and
 * "RETURN expr" gives the status; "exec", in a body or a batch, runs a procedure as its RPC. The
 * batch "sp_sproc_columns @procedure_name = 'p'" describes a recorded procedure.
 */
final class SQLServerStandInRPC {
    private static final Pattern CREATE = Pattern.compile("(?is)\\s*create\\s+proc(?:edure)?\\s+(\\S+)\\s+(.*?)\\s*\\bas\\s+(.*)");
    private static final Pattern PARAM = Pattern.compile("(?is)\\s*@(\\w+)\\s+(.*?)(\\s+(output|out))?\\s*");
    private static final Pattern ASSIGN = Pattern.compile("(?i)(^select|,)\\s*@(\\w+)\\s*=(?!=)");
    private static final Pattern VAR = Pattern.compile("'[^']*'|@(\\w+)");
    private static final Pattern EXEC = Pattern.compile("(?is)exec(?:ute)?\\s+(?:@(\\w+)\\s*=\\s*)?(\\S+)\\s*(.*)");
    // procedures by H2 database and name, prepared statements by handle: {parameter list, text}
    private static final Map<String, String[]> PROCS = new ConcurrentHashMap<>(), PREPARED = new ConcurrentHashMap<>();
    /**
     * PREPARED, PROCS and these handles are static, so a prepared handle is shared by all sessions
     * and outlives the connection that made it. On a real server a handle belongs to its
     * connection.
     */
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private static String key(Connection h2, String name) throws SQLException {
        // Brackets, the schema prefix and a ";n" group number are dropped. Procedures of one name
        // in different schemas, or the numbered procedures of one group, therefore share one
        // entry, where a real server keeps them apart.
        return h2.getMetaData().getURL() + "/" + name.replaceAll("[\\[\\]]|;\\d+$", "").replaceAll(".*\\.", "").toLowerCase();
    }

    /** Answers CREATE PROCEDURE and sp_sproc_columns (null); returns other SQL as H2 takes it. */
    static String batch(Connection h2, String sql, Out o) {
        try {
            Matcher m = CREATE.matcher(sql);
            if (m.matches()) {
                String p = m.group(2).trim();
                // The body is stored without being parsed or checked, so a syntax error shows only
                // when the procedure runs, not at CREATE as on a real server.
                PROCS.put(key(h2, m.group(1)), new String[] { p.startsWith("(") ? p.substring(1, p.length() - 1) : p, m.group(3) });
            } else if (sql.startsWith("sp_sproc_columns @procedure_name = '")) {
                String[] p = PROCS.get(key(h2, sql.substring(36, sql.length() - 1).replace("''", "'")));
                // Each parameter row gives only the name, the in or out kind and the type name. A
                // real server's sp_sproc_columns also fills the data type, precision, length and
                // other columns.
                StringBuilder q = new StringBuilder("SELECT NULL PROCEDURE_QUALIFIER, NULL PROCEDURE_OWNER, NULL PROCEDURE_NAME,"
                    + " '@RETURN_VALUE' COLUMN_NAME, CAST(5 AS SMALLINT) COLUMN_TYPE, NULL DATA_TYPE, 'int' TYPE_NAME");
                List<Object> v = new ArrayList<>();
                for (Matcher a : params(p == null ? "" : p[0])) {
                    v.addAll(List.of("@" + a.group(1), a.group(3) == null ? 1 : 2, a.group(2).replaceAll("\\(.*", "").toLowerCase()));
                    q.append(" UNION ALL SELECT NULL, NULL, NULL, CAST(? AS VARCHAR), CAST(? AS SMALLINT), NULL, CAST(? AS VARCHAR)");
                }
                try (PreparedStatement ps = h2.prepareStatement(q.toString())) {
                    for (int i = 0; i < v.size(); i++)
                        ps.setObject(i + 1, v.get(i));
                    SQLServerStandIn.done(o, 0xFD, 0x10, 0xC1, SQLServerStandIn.rows(ps.executeQuery(), o));
                }
                return null;
            } else
                return identity(sql);
        } catch (SQLException e) {
            error(e, o);
        }
        SQLServerStandIn.done(o, 0xFD, 0, 0, 0);
        return null;
    }

    /** The key query the driver appends to an insert, as H2 takes it. */
    private static String identity(String sql) {
        // @@IDENTITY and SCOPE_IDENTITY() both become H2's SCOPE_IDENTITY(), so the two never
        // differ, as they can on a real server when a trigger inserts.
        return sql.replaceAll("(?i)\\s+select\\s+(SCOPE_IDENTITY\\(\\)|@@identity)\\s*$", "; SELECT CAST(SCOPE_IDENTITY() AS NUMERIC(38,0))");
    }

    static void error(SQLException e, Out o) {
        // H2's codes have five digits; a smaller one is a server number already
        int[] m = e.getErrorCode() < 10000 ? new int[] { e.getErrorCode(), 16 } : SQLServerStandIn.mapError(e.getErrorCode());
        String text = e.getMessage();
        int cut = text.indexOf("; SQL statement:");
        SQLServerStandIn.message(o, 0xAA, m[0], 1, m[1], cut > 0 ? text.substring(0, cut) : text);
    }

    /** A parameter list split at the commas outside parentheses, as "@name type [OUTPUT]" matches. */
    static List<Matcher> params(String list) {
        List<Matcher> l = new ArrayList<>();
        for (String d : list.split(",(?![^(]*\\))")) {
            Matcher m = PARAM.matcher(d);
            if (m.matches())
                l.add(m);
        }
        return l;
    }

    static void rpc(Connection h2, byte[] m, Out o) {
        ByteBuffer in = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) {
            if (in.get(in.position()) == (byte) 0x80)
                in.get();
            byte[] b = new byte[2 * in.getShort()];
            in.get(b);
            String name = new String(b, StandardCharsets.UTF_16LE).toLowerCase();
            in.getShort();
            List<Object> values = new ArrayList<>();
            List<Boolean> outs = new ArrayList<>();
            List<String> names = new ArrayList<>();
            while (in.hasRemaining() && in.get(in.position()) != (byte) 0x80) {
                in.get(b = new byte[2 * in.get()]);
                names.add(new String(b, StandardCharsets.UTF_16LE));
                outs.add((in.get() & 1) != 0);
                values.add(value(in));
            }
            int more = in.hasRemaining() ? 1 : 0;
            try {
                if (name.startsWith("sp_cursor"))
                    SQLServerStandInCursor.call(h2, name, values, names, o);
                else
                    call(h2, name, values, outs, o);
                SQLServerStandIn.done(o, 0xFE, more, 0, 0);
            } catch (SQLException e) {
                error(e, o);
                SQLServerStandIn.done(o, 0xFE, more | 2, 0, 0);
            }
        }
    }

    /** TYPE_INFO and value of the types the driver sends. */
    private static Object value(ByteBuffer in) {
        int type = in.get() & 0xFF, n;
        if (type == 0x6C) {
            in.getShort();
            int scale = in.get();
            if ((n = in.get()) == 0)
                return null;
            boolean positive = in.get() == 1;
            byte[] m = new byte[n - 1];
            for (int i = m.length - 1; i >= 0; i--)
                m[i] = in.get();
            return new BigDecimal(positive ? new BigInteger(1, m) : new BigInteger(1, m).negate(), scale);
        }
        boolean lob = type == 0x22 || type == 0x23 || type == 0x63;
        if (type < 0x80 && !lob) {
            in.get();
            if ((n = in.get()) == 0)
                return null;
            return type == 0x68 ? (Object) (in.get() != 0) : type == 0x6F ? Timestamp.valueOf(LocalDateTime.of(1900, 1, 1, 0, 0)
                .plusDays(in.getInt()).plusNanos((in.getInt() * 10L + 1) / 3 * 1000000)) : type == 0x6D ? n == 8 ? (Object) in.getDouble()
                : (Object) in.getFloat() : n == 8 ? (Object) in.getLong() : (Object) in.getInt();
        }
        // NVARCHAR, BIGVARCHR, NTEXT, TEXT (all with a collation), BIGVARBIN, IMAGE; lobs have 4-byte lengths
        boolean bin = type == 0xA5 || type == 0x22;
        in.position(in.position() + (bin ? 2 : 7) + (lob ? 2 : 0));
        if ((n = lob ? in.getInt() : in.getShort() & 0xFFFF) == (lob ? -1 : 0xFFFF))
            return null;
        byte[] b = new byte[n];
        in.get(b);
        return bin ? b : new String(b, type == 0xE7 || type == 0x63 ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
    }

    private static int call(Connection h2, String name, List<Object> v, List<Boolean> outs, Out o) throws SQLException {
        String[] p, none = { "", "" };
        Integer h = null;
        int n = v.size(), k = 1;
        switch (name) {
            case "sp_executesql":
                p = new String[] { (String) v.get(1), (String) v.get(0) };
                k = 2;
                break;
            case "sp_prepexec":
                PREPARED.put("" + (h = HANDLES.incrementAndGet()), p = new String[] { (String) v.get(1), (String) v.get(2) });
                k = 3;
                break;
            case "sp_execute":
                p = PREPARED.get("" + v.get(0));
                break;
            case "sp_unprepare":
                PREPARED.remove("" + v.get(0));
                p = none;
                break;
            default:
                int rows = SQLServerStandInSession.catalog(h2, name, v.toArray(), o);
                if (rows >= 0) {
                    SQLServerStandIn.done(o, 0xFF, 0x11, 0xC1, rows);
                    p = none;
                    k = n;
                } else if ((p = PROCS.get(key(h2, name))) == null)
                    throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
                else
                    k = 0;
        }
        return run(h2, p[0], p[1], v.subList(k, n), outs.subList(k, n), h, o);
    }

    /**
     * Runs "exec [@v =] procedure [argument [OUTPUT], ...]" as an RPC of the procedure on the
     * arguments (values or @variables); OUTPUT variables take the parameters' last values, @v the
     * status. False for another statement.
     */
    static boolean exec(Connection h2, String s, Map<String, Object> vars, Map<String, String> types, Out o) throws SQLException {
        Matcher x = EXEC.matcher(s);
        if (!x.matches())
            return false;
        String[] args = x.group(3).isEmpty() ? new String[0] : x.group(3).split(",(?![^(]*\\))"), in = new String[args.length];
        StringBuilder q = new StringBuilder("SELECT 0");
        for (int i = 0; i < args.length; i++)
            q.append(", ").append(in[i] = args[i].replaceFirst("(?i)\\s+out(put)?\\s*$", ""));
        List<Object> values = new ArrayList<>();
        try (PreparedStatement ps = prepare(h2, q.toString(), vars, types)) {
            ResultSet r = ps.executeQuery();
            r.next();
            for (int i = 0; i < args.length; i++)
                values.add(r.getObject(i + 2));
        }
        int status = call(h2, x.group(2).toLowerCase(), values, Collections.nCopies(args.length, false), o);
        for (int i = 0; i < args.length; i++)
            if (!in[i].equals(args[i]))
                vars.put(in[i].trim().substring(1).toLowerCase(), values.get(i));
        if (x.group(1) != null)
            vars.put(x.group(1).toLowerCase(), status);
        return true;
    }

    /**
     * Runs body, then RETURNSTATUS and a RETURNVALUE per output parameter, the prepared handle
     * first; values take the parameters' last values. Returns the status.
     */
    private static int run(Connection h2, String declarations, String body, List<Object> values, List<Boolean> outs,
        Integer handle, Out o) throws SQLException {
        Map<String, Object> vars = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (Matcher a : params(declarations)) {
            String n = a.group(1).toLowerCase();
            types.put(n, a.group(2));
            // Values are matched to declarations by position only. The names sent with an RPC are
            // ignored, where a real server binds a named parameter to its declaration.
            vars.put(n, names.size() < values.size() ? values.get(names.size()) : null);
            names.add(n);
        }
        int status = 0;
        for (String s : SQLServerStandIn.split(identity(body))) {
            s = s.trim();
            if (exec(h2, s, vars, types, o))
                continue;
            boolean ret = s.toLowerCase().startsWith("return ");
            List<String> targets = new ArrayList<>();
            Matcher a = ASSIGN.matcher(ret ? "SELECT CAST(" + s.substring(7) + " AS INT)" : s);
            StringBuffer b = new StringBuffer();
            while (s.toLowerCase().startsWith("select") && a.find()) {
                targets.add(a.group(2).toLowerCase());
                a.appendReplacement(b, "$1 ");
            }
            a.appendTail(b);
            try (PreparedStatement ps = prepare(h2, b.toString(), vars, types)) {
                if (ret || !targets.isEmpty()) {
                    ResultSet r = ps.executeQuery();
                    r.next();
                    if (ret) {
                        status = r.getInt(1);
                        break;
                    }
                    for (int i = 0; i < targets.size(); i++)
                        vars.put(targets.get(i), r.getObject(i + 1));
                    SQLServerStandIn.done(o, 0xFF, 1, 0xC1, 0);
                } else if (ps.execute())
                    SQLServerStandIn.done(o, 0xFF, 0x11, 0xC1, SQLServerStandIn.rows(ps.getResultSet(), o));
                else {
                    int cmd = " insert delete update ".indexOf(" " + s.split("\\s+", 2)[0].toLowerCase() + " ");
                    SQLServerStandIn.done(o, 0xFF, cmd < 0 ? 1 : 0x11, cmd < 0 ? 0 : 0xC3 + cmd / 7, ps.getUpdateCount());
                }
            }
        }
        o.b(0x79).s32(status);
        if (handle != null)
            returnValue(h2, handle, "int", o);
        for (int i = 0; i < outs.size() && i < names.size(); i++)
            if (outs.get(i))
                returnValue(h2, vars.get(names.get(i)), types.get(names.get(i)), o);
        for (int i = 0; i < values.size() && i < names.size(); i++)
            values.set(i, vars.get(names.get(i)));
        return status;
    }

    /** sql prepared on H2 with its @variables bound. */
    private static PreparedStatement prepare(Connection h2, String sql, Map<String, Object> vars, Map<String, String> types) throws SQLException {
        List<Object> binds = new ArrayList<>();
        PreparedStatement ps = h2.prepareStatement(bind(sql, vars, types, binds));
        for (int i = 0; i < binds.size(); i++)
            ps.setObject(i + 1, binds.get(i));
        return ps;
    }

    /** Each declared @variable outside quotes becomes CAST(? AS type), its value added to binds. */
    static String bind(String s, Map<String, Object> vars, Map<String, String> types, List<Object> binds) {
        StringBuilder b = new StringBuilder();
        Matcher m = VAR.matcher(s);
        int last = 0;
        while (m.find()) {
            String n = m.group(1) == null ? null : m.group(1).toLowerCase();
            if (types.containsKey(n)) {
                b.append(s, last, m.start()).append("CAST(? AS ").append(types.get(n)).append(')');
                binds.add(vars.get(n));
                last = m.end();
            }
        }
        return b.append(s.substring(last)).toString();
    }

    /** RETURNVALUE, unnamed, with the column description and value rows() gives the value cast by H2. */
    private static void returnValue(Connection h2, Object value, String type, Out o) throws SQLException {
        Out t = new Out();
        try (PreparedStatement ps = h2.prepareStatement("SELECT CAST(? AS " + type + ") V")) {
            ps.setObject(1, value);
            SQLServerStandIn.rows(ps.executeQuery(), t);
        }
        // 0x81, count 1, usertype, flags, TYPE_INFO, the name "V", the row token 0xD1, the value
        byte[] b = t.toByteArray();
        int e = 7;
        while (!(b[e] == 1 && b[e + 1] == 'V' && b[e + 2] == 0 && b[e + 3] == (byte) 0xD1))
            e++;
        // This RETURNVALUE has an empty parameter name, while a real server sends the name of the
        // output parameter.
        o.b(0xAC).s16(0).b(0).b(1).write(b, 3, e - 3);
        o.write(b, e + 4, b.length - e - 4);
    }
}
