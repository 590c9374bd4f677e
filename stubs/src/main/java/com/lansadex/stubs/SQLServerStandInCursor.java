package com.lansadex.stubs;

import com.lansadex.stubs.SQLServerStandIn.Out;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * STAND-IN FOR TESTS, part of SQLServerStandIn: the server cursors of a session over H2 result
 * sets (scroll-insensitive, updatable when asked and H2 finds the select updatable):
 * sp_cursoropen, sp_cursorfetch (NEXT, ABSOLUTE, REFRESH), sp_cursor (UPDATE, DELETE, INSERT with
 * the values named by column) on a row of the last fetch, sp_cursorclose.
 */
final class SQLServerStandInCursor {
    private static final ThreadLocal<Map<Integer, SQLServerStandInCursor>> CURSORS = ThreadLocal.withInitial(HashMap::new);
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private final PreparedStatement ps;
    private final ResultSet rs;
    // the rows of the last fetch: the first one's number and how many
    private int first = 1, count;

    private SQLServerStandInCursor(PreparedStatement ps, ResultSet rs) {
        this.ps = ps;
        this.rs = rs;
    }

    /** Answers the procedure; v are its parameter values, names their names. */
    static void call(Connection h2, String name, List<Object> v, List<String> names, Out o) throws SQLException {
        if (name.equals("sp_cursoropen")) {
            open(h2, v, o);
            return;
        }
        int h = (Integer) v.get(0);
        SQLServerStandInCursor c = CURSORS.get().get(h);
        if (c == null)
            throw new SQLException("The cursor " + h + " does not exist.", "HY000", 16916);
        ResultSet rs = c.rs;
        switch (name) {
            case "sp_cursorfetch":
                // Only NEXT (2), ABSOLUTE (0x10) and REFRESH (0x80) move as in SQL Server; any
                // other fetch type, such as FIRST, PREV, LAST or RELATIVE, returns the window of
                // the last fetch again.
                int type = (Integer) v.get(1), from = type == 2 ? c.first + c.count : type == 0x10 ? (Integer) v.get(2) : c.first;
                int n = type == 0x80 ? c.count : (Integer) v.get(3);
                for (int i = from; type == 0x80 && i < from + n; i++)
                    try {
                        if (rs.absolute(i) && rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE)
                            rs.refreshRow();
                    } catch (SQLException deleted) {
                    }
                c.first = from;
                SQLServerStandIn.done(o, 0xFF, 0x11, 0xC1, c.count = SQLServerStandIn.rows(window(rs, from, n), o));
                break;
            case "sp_cursor":
                int op = (Integer) v.get(1);
                if (op == 4)
                    rs.moveToInsertRow();
                else if (!rs.absolute(c.first + (Integer) v.get(2) - 1))
                    throw new SQLException("The row is not in the cursor's fetch buffer.", "HY000", 16931);
                for (int i = 4; i < v.size(); i++)
                    rs.updateObject(names.get(i).substring(1), v.get(i));
                // Only UPDATE (1), DELETE (2) and INSERT (4) act; another optype such as REFRESH
                // or LOCK just positions the row and reports success.
                if (op == 1)
                    rs.updateRow();
                else if (op == 2)
                    rs.deleteRow();
                else if (op == 4) {
                    rs.insertRow();
                    rs.moveToCurrentRow();
                }
                break;
            case "sp_cursorclose":
                CURSORS.get().remove(h);
                c.ps.close();
                break;
            default:
                throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
        }
        o.b(0x79).s32(0);
    }

    /** (cursor OUT, stmt, scrollopt OUT, ccopt OUT, rowcount OUT [, paramdef, values...]): the columns, then the outputs. */
    private static void open(Connection h2, List<Object> v, Out o) throws SQLException {
        int scroll = (Integer) v.get(2), cc = (Integer) v.get(3);
        Map<String, Object> vars = new HashMap<>();
        Map<String, String> types = new HashMap<>();
        List<Object> binds = new ArrayList<>();
        if (v.size() > 5)
            for (Matcher a : SQLServerStandInRPC.params((String) v.get(5))) {
                types.put(a.group(1).toLowerCase(), a.group(2));
                vars.put(a.group(1).toLowerCase(), v.get(6 + vars.size()));
            }
        PreparedStatement ps = h2.prepareStatement(SQLServerStandInRPC.bind((String) v.get(1), vars, types, binds),
            ResultSet.TYPE_SCROLL_INSENSITIVE, cc == 1 ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE);
        ResultSet rs;
        try {
            for (int i = 0; i < binds.size(); i++)
                ps.setObject(i + 1, binds.get(i));
            rs = ps.executeQuery();
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        int rows = rs.last() ? rs.getRow() : 0, h = HANDLES.incrementAndGet();
        CURSORS.get().put(h, new SQLServerStandInCursor(ps, rs));
        SQLServerStandIn.rows(window(rs, 1, 0), o);
        SQLServerStandIn.done(o, 0xFF, 1, 0xC1, 0);
        o.b(0x79).s32(0);
        // H2 keeps every cursor whole: a scrolling one is static; updatable only where H2 can update
        int[] out = { h, (scroll & 0x1000) | ((scroll & 0x14) != 0 ? scroll & 0x14 : 8),
            rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE ? cc : 1, rows };
        for (int x : out)
            o.b(0xAC).s16(0).b(0).b(1).s16(0).s16(0).b(0x26).b(4).b(4).s32(x);
    }

    /** The n rows of rs from row from on, as a result set of their own. */
    private static ResultSet window(ResultSet rs, int from, int n) {
        int[] k = { 0 };
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (p, m, a) -> {
            if (m.getName().equals("next"))
                return k[0] < n && rs.absolute(from + k[0]++);
            try {
                return m.invoke(rs, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
