package com.lansadex.stubs;

import com.lansadex.stubs.SQLServerStandIn.Out;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN FOR TESTS, part of SQLServerStandIn: the transaction-manager requests (message type 14)
 * of the driver's XA resource, carried out with H2's two-phase commit. Request: USHORT type,
 * US_VARBYTE branch (types: 1 TM_PROPAGATE_XACT, 20 prepare, 21 commit, 22 roll back, 23 recover).
 * Reply: [rows,] RETURNSTATUS (the XA result), DONE. A branch works in an H2 connection of its
 * own; PREPARE COMMIT leaves it in INFORMATION_SCHEMA.IN_DOUBT, named by the Base64 of the branch.
 */
final class SQLServerStandInXA {
    private static final Map<String, Connection> BRANCHES = new ConcurrentHashMap<>();
    /** The session's own connection while it is enlisted in a branch. */
    private static final ThreadLocal<Connection> OWN = new ThreadLocal<>();

    /** Answers one request of the session working in h2; returns the connection it works in next. */
    static Connection request(Connection h2, byte[] m, Out o) {
        int type = m[0] & 0xFF | (m[1] & 0xFF) << 8, n = m[2] & 0xFF | (m[3] & 0xFF) << 8, rc = 0;
        String name = Base64.getEncoder().encodeToString(Arrays.copyOfRange(m, 4, 4 + n)), sql = '"' + name + '"';
        Connection own = OWN.get() != null ? OWN.get() : h2;
        try {
            String url = own.getMetaData().getURL(), key = url + sql;
            Connection b = type == 1 ? BRANCHES.get(key) : BRANCHES.remove(key);
            if (type == 1 && n == 0) { // TM_PROPAGATE_XACT without a branch: defect
                OWN.remove();
                h2 = own;
            } else if (type == 1) { // enlist, in a new branch or one started before
                if (b == null) {
                    BRANCHES.put(key, b = DriverManager.getConnection(url));
                    b.setAutoCommit(false);
                }
                OWN.set(own);
                h2 = b;
            } else if (type == 20) { // prepare; a branch without changes is not in doubt: XA_RDONLY
                if (b == null)
                    rc = -4;
                else {
                    try (Connection c = b) {
                        exec(c, "PREPARE COMMIT " + sql);
                    }
                    try (PreparedStatement p = own.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME = ?")) {
                        p.setString(1, name);
                        ResultSet r = p.executeQuery();
                        r.next();
                        rc = r.getInt(1) == 0 ? 3 : 0;
                    }
                }
            } else if (type == 21 || type == 22) { // commit or roll back: a prepared branch by its name, else its connection
                if (b != null) {
                    try (Connection c = b) {
                        if (type == 21)
                            c.commit();
                        else
                            c.rollback();
                    }
                } else
                    exec(own, (type == 21 ? "COMMIT" : "ROLLBACK") + " TRANSACTION " + sql);
            } else { // recover: the prepared branches
                o.b(0x81).s16(1).s16(0).s16(1).b(0xA5).s16(8000).b(0);
                try (Statement s = own.createStatement(); ResultSet r = s.executeQuery("SELECT TRANSACTION_NAME FROM INFORMATION_SCHEMA.IN_DOUBT")) {
                    while (r.next()) {
                        byte[] x = Base64.getDecoder().decode(r.getString(1));
                        o.b(0xD1).s16(x.length).bytes(x);
                    }
                }
            }
        } catch (SQLException e) { // XAER_NOTA for a name not in doubt, else the error
            rc = e.getErrorCode() == 90129 ? -4 : -3;
            if (rc == -3)
                SQLServerStandIn.message(o, 0xAA, 50000, 1, 16, e.getMessage());
        }
        o.b(0x79).s32(rc);
        SQLServerStandIn.done(o, 0xFD, rc == -3 ? 2 : 0, 0, 0);
        return h2;
    }

    private static void exec(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
