package com.lansadex.stubs;

import com.lansadex.stubs.SQLServerStandIn.Out;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN FOR TESTS, part of SQLServerStandIn: the state of one session (its thread), the T-SQL
 * H2 does not take as written (transactions, savepoints, USE, SET TEXTSIZE, WAITFOR DELAY),
 * Attention, TEXT/NTEXT/IMAGE values, and the catalog procedures the driver's metadata calls,
 * answered from H2's own catalog.
 */
final class SQLServerStandInSession {
    private static final ThreadLocal<SQLServerStandInSession> CURRENT = new ThreadLocal<>();
    // 1 COMMIT|ROLLBACK, 2 SAVE|ROLLBACK savepoint 3, 4 SET option 5, 6 USE database, 7-9 WAITFOR DELAY h:m:s
    private static final Pattern SQL = Pattern.compile("(?i)(?:IF @@TRANCOUNT > 0 )?(COMMIT|ROLLBACK)(?: TRAN(?:SACTION)?)?"
        + "|(SAVE|ROLLBACK) TRAN(?:SACTION)? (.+)|BEGIN TRAN(?:SACTION)?|SET (IMPLICIT_TRANSACTIONS|TEXTSIZE) (\\w+)"
        + "|USE \\[?([^\\]]+)\\]?|WAITFOR DELAY '(\\d+):(\\d+):(\\d+)'");
    private final DataInputStream in;
    private boolean implicitTransactions;
    private int textSize = Integer.MAX_VALUE;

    private SQLServerStandInSession(DataInputStream in) {
        this.in = in;
    }

    static void begin(DataInputStream in) {
        CURRENT.set(new SQLServerStandInSession(in));
    }

    /** Until a reply is complete the client sends nothing but an Attention. */
    static boolean attentionWaiting() {
        try {
            return CURRENT.get().in.available() > 0;
        } catch (IOException e) {
            return true;
        }
    }

    /** The reply to an Attention, on its own or come in while a message was run, is DONE(ATTN). */
    static Out reply(int type, ByteArrayOutputStream msg, Out o) throws IOException {
        if (type == 6 || attentionWaiting() && SQLServerStandIn.readMessage(CURRENT.get().in, msg) == 6)
            SQLServerStandIn.done(o = new Out(), 0xFD, 0x20, 0, 0);
        return o;
    }

    /** Runs one of these statements and returns the session's H2 connection (USE opens another), else null. */
    static Connection statement(Connection h2, String sql, Out o, int more) throws SQLException {
        Matcher m = SQL.matcher(sql);
        if (!m.matches())
            return null;
        SQLServerStandInSession s = CURRENT.get();
        if (m.group(1) != null) {
            // BEGIN TRAN is not counted here, so one COMMIT or ROLLBACK ends every nested level at
            // once, and one with no transaction open is ignored; SQL Server counts @@TRANCOUNT and
            // raises an error in that case.
            if (!h2.getAutoCommit()) {
                if (m.group(1).equalsIgnoreCase("COMMIT"))
                    h2.commit();
                else
                    h2.rollback();
                h2.setAutoCommit(!s.implicitTransactions);
            }
        } else if (m.group(2) != null) {
            try (Statement st = h2.createStatement()) {
                st.execute((m.group(2).equalsIgnoreCase("SAVE") ? "SAVEPOINT " : "ROLLBACK TO SAVEPOINT ") + m.group(3));
            }
        } else if (m.group(4) != null) {
            // TEXTSIZE 0 cuts every value to nothing here, while SQL Server takes 0 as a reset to
            // its default size.
            if (m.group(4).equalsIgnoreCase("TEXTSIZE"))
                s.textSize = Integer.parseInt(m.group(5));
            else
                h2.setAutoCommit(!(s.implicitTransactions = m.group(5).equalsIgnoreCase("ON")));
        } else if (m.group(6) != null) {
            String url = h2.getMetaData().getURL(), db = m.group(6);
            int i = url.indexOf('_');
            Connection c = DriverManager.getConnection(url.substring(0, i + 1) + db.replaceAll("\\W", "_") + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
            c.setAutoCommit(!s.implicitTransactions);
            Out e = new Out().b(1).bvc(db).bvc(url.substring(i + 1).split(";")[0]);
            o.b(0xE3).s16(e.size()).bytes(e.toByteArray());
            h2.close();
            h2 = c;
        } else if (m.group(7) != null) {
            long end = System.currentTimeMillis() + 1000L * (3600 * Long.parseLong(m.group(7)) + 60 * Long.parseLong(m.group(8)) + Long.parseLong(m.group(9)));
            try {
                while (System.currentTimeMillis() < end && !attentionWaiting())
                    Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        } else
            h2.setAutoCommit(false);
        SQLServerStandIn.done(o, 0xFD, more, 0, 0);
        return h2;
    }

    /** CLOB as TEXT, BLOB or long VARBINARY as IMAGE, long VARCHAR as NTEXT; else the type given. */
    static int longType(int jdbc, int precision, int type) {
        return jdbc == Types.BLOB || type == 0xA5 && precision > 8000 ? 0x22 : jdbc == Types.CLOB ? 0x23 : type == 0xE7 && precision > 4000 ? 0x63 : type;
    }

    /** TYPE_INFO of TEXT, NTEXT and IMAGE and their (empty) table name; false for other types. */
    static boolean longTypeInfo(Out o, int type) {
        if (type != 0x22 && type != 0x23 && type != 0x63)
            return false;
        o.s32(type == 0x63 ? 0x7FFFFFFE : 0x7FFFFFFF);
        if (type != 0x22)
            o.bytes(SQLServerStandIn.COLLATION);
        o.s16(0);
        return true;
    }

    /** Text pointer, timestamp and data, cut to SET TEXTSIZE bytes. */
    static void longValue(ResultSet r, int c, int type, Out o) throws SQLException {
        byte[] v = type == 0x22 ? r.getBytes(c) : r.getString(c).getBytes(type == 0x23 ? Charset.forName("windows-1252") : StandardCharsets.UTF_16LE);
        int n = Math.min(v.length, CURRENT.get().textSize & (type == 0x63 ? ~1 : ~0));
        o.b(16).bytes(new byte[24]).s32(n).write(v, 0, n);
    }

    /**
     * A catalog procedure (arguments name, owner, qualifier, then column or table types; names
     * without regard to case, the qualifier is the current database): its rows, or -1 for another
     * procedure.
     */
    static int catalog(Connection h2, String proc, Object[] args, Out o) throws SQLException {
        String[] a = new String[4];
        for (int i = 0; i < a.length && i < args.length; i++)
            a[i] = args[i] == null ? null : args[i].toString().toUpperCase();
        DatabaseMetaData m = h2.getMetaData();
        ResultSet r;
        switch (proc.toLowerCase()) {
            case "sp_tables": r = m.getTables(null, a[1], a[0], a[3] == null ? null : a[3].replace("'TABLE'", "'BASE TABLE'").replace("'", "").split(",")); break;
            case "sp_columns": r = m.getColumns(null, a[1], a[0], a[3]); break;
            case "sp_pkeys": r = m.getPrimaryKeys(null, a[1], a[0]); break;
            case "sp_stored_procedures": r = m.getProcedures(null, a[1], a[0]); break;
            case "sp_sproc_columns": r = m.getProcedureColumns(null, a[1], a[0], a[3]); break;
            case "sp_datatype_info": r = m.getTypeInfo(); break;
            default: return -1;
        }
        return SQLServerStandIn.rows(r, o);
    }
}
