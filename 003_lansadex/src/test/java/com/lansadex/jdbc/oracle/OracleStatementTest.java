/*
 * Tests statement features against the shared server: prepared statements with parameter and
 * result metadata, callable statements with IN OUT parameters and a function result, REF CURSOR
 * outputs under both refCursorSupport settings, batches including a failing one, scrolling an
 * insensitive result set, LONG and LONG RAW columns, and timestamps with time zone. Tests that
 * depend on a connection option loop over its values, one connection per value. They drop or
 * replace what they create so the next pass starts clean.
 */
package com.lansadex.jdbc.oracle;

import static org.junit.Assert.*;

import com.lansadex.stubs.OracleStandIn;
import java.math.BigDecimal;
import java.sql.*;
import java.time.OffsetDateTime;
import org.junit.Test;

public class OracleStatementTest extends OracleStandInTests {
    @Test
    public void preparedStatementBindsAndDescribes() throws Exception {
        // Both values of sendFloatParametersAsString must store the same numbers. P1 is dropped at
        // the end of each pass so the next pass can create it again.
        for (String floats : new String[] {"false", "true"})
            try (Connection c = connect(";sendFloatParametersAsString=" + floats); Statement s = c.createStatement()) {
                s.execute("CREATE TABLE P1 (N NUMBER(10), V VARCHAR2(20), D DATE, TS TIMESTAMP(6), R RAW(4), F NUMBER)");
                PreparedStatement ins = c.prepareStatement("INSERT INTO P1 VALUES (?, ?, ?, ?, ?, ?)");
                for (int i = 1; i <= 2; i++) {
                    ins.setInt(1, i);
                    ins.setString(2, "v" + i);
                    // Row i gets date 2024-02-0i, fraction .78i and F = i + 0.25, so row 2 reads
                    // back 2024-02-02, 04:05:06.782 and 2.25.
                    ins.setDate(3, Date.valueOf("2024-02-0" + i));
                    ins.setTimestamp(4, Timestamp.valueOf("2024-02-03 04:05:06.78" + i));
                    ins.setBytes(5, new byte[] {(byte) i, -1});
                    ins.setDouble(6, i + 0.25);
                    assertEquals(1, ins.executeUpdate());
                }
                // Binds stay in place until reset, so row 3 keeps D, TS and R from row 2, with V
                // null and F 1.5.
                ins.setNull(2, Types.VARCHAR);
                ins.setInt(1, 3);
                ins.setFloat(6, 1.5f);
                ins.executeUpdate();
                ParameterMetaData pm = ins.getParameterMetaData();
                assertEquals(Types.INTEGER, pm.getParameterType(1));
                assertEquals("NUMBER", pm.getParameterTypeName(1));
                assertEquals(ParameterMetaData.parameterModeIn, pm.getParameterMode(2));
                PreparedStatement q = c.prepareStatement("SELECT V, D, TS, R, F FROM P1 WHERE N = ? OR V = ?");
                // getMetaData runs before any bind or execute and describes the select list up
                // front.
                ResultSetMetaData md = q.getMetaData();
                assertEquals("TS", md.getColumnName(3));
                assertEquals(Types.VARBINARY, md.getColumnType(4));
                // N = 2 matches only row 2, since no V equals "none". The later N = 3 finds the
                // row with a null V and F 1.5.
                q.setLong(1, 2);
                q.setString(2, "none");
                ResultSet rs = q.executeQuery();
                assertTrue(rs.next());
                assertEquals("v2", rs.getString(1));
                assertEquals(Timestamp.valueOf("2024-02-02 00:00:00"), rs.getTimestamp(2));
                assertEquals(Timestamp.valueOf("2024-02-03 04:05:06.782"), rs.getTimestamp(3));
                assertArrayEquals(new byte[] {2, -1}, rs.getBytes(4));
                // BigDecimal.equals compares scale, so the value must come back as 2.25 with scale
                // 2.
                assertEquals(new BigDecimal("2.25"), rs.getBigDecimal(5));
                assertFalse(rs.next());
                q.setLong(1, 3);
                rs = q.executeQuery();
                assertTrue(rs.next());
                assertNull(rs.getString(1));
                assertEquals(1.5, rs.getDouble(5), 0);
                s.execute("DROP TABLE P1");
            }
    }

    @Test
    public void callableStatementsWithOutParameters() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE OR REPLACE PROCEDURE SCALE (P_X IN NUMBER, P_Y IN OUT NUMBER, P_T OUT VARCHAR2) AS "
                + "BEGIN P_Y := P_Y * P_X; P_T := 'x=' || P_X; END;");
            s.execute("CREATE OR REPLACE FUNCTION HALF (P_X IN NUMBER) RETURN NUMBER IS BEGIN RETURN P_X / 2; END;");
            // Parameter 2 is IN OUT: it is bound to 7 and also registered, so with P_X = 3 it
            // returns 7 * 3 = 21, and P_T returns 'x=3'.
            CallableStatement p = c.prepareCall("{call SCALE(?, ?, ?)}");
            p.setInt(1, 3);
            p.setInt(2, 7);
            p.registerOutParameter(2, Types.INTEGER);
            p.registerOutParameter(3, Types.VARCHAR);
            p.execute();
            assertEquals(21, p.getInt(2));
            assertEquals("x=3", p.getString(3));
            // In the {? = call ...} form, marker 1 is the return value and the argument is marker
            // 2, so HALF(5) gives 2.5.
            CallableStatement f = c.prepareCall("{? = call HALF(?)}");
            f.registerOutParameter(1, Types.DECIMAL);
            f.setBigDecimal(2, new BigDecimal("5"));
            f.execute();
            assertEquals(new BigDecimal("2.5"), f.getBigDecimal(1));
        }
    }

    @Test
    public void refCursorAsResultSetOrExtraResult() throws Exception {
        for (String support : new String[] {"false", "true"})
            try (Connection c = connect(";refCursorSupport=" + support); Statement s = c.createStatement()) {
                s.execute("CREATE OR REPLACE PROCEDURE UPTO (P_N IN NUMBER, P_C OUT SYS_REFCURSOR) AS "
                    + "BEGIN OPEN P_C FOR SELECT X FROM SYSTEM_RANGE(1, P_N) ORDER BY X; END;");
                CallableStatement p = c.prepareCall("{call UPTO(?, ?)}");
                p.setInt(1, 12);
                p.registerOutParameter(2, Types.REF_CURSOR);
                boolean rows = p.execute();
                assertEquals(support.equals("true"), rows);
                ResultSet rs = rows ? p.getResultSet() : (ResultSet) p.getObject(2);
                int n = 0;
                while (rs.next())
                    assertEquals(++n, rs.getInt(1));
                assertEquals(12, n);
                // A procedure that never opens its cursor must yield no result set and a null OUT
                // value.
                s.execute("CREATE OR REPLACE PROCEDURE NOCUR (P_C OUT SYS_REFCURSOR) AS BEGIN NULL; END;");
                p = c.prepareCall("{call NOCUR(?)}");
                p.registerOutParameter(1, Types.REF_CURSOR);
                assertFalse(p.execute());
                assertNull(p.getObject(1));
            }
    }

    @Test
    public void batchesSendEveryParameterSet() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE B1 (N NUMBER PRIMARY KEY, V VARCHAR2(10))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO B1 VALUES (?, ?)");
            for (int i = 1; i <= 3; i++) {
                ps.setInt(1, i);
                ps.setString(2, "b" + i);
                ps.addBatch();
            }
            // Each entry is -2, Statement.SUCCESS_NO_INFO: the rows went in but no per-row count
            // is reported. The query then confirms 3 rows with sum 1 + 2 + 3 = 6.
            assertArrayEquals(new int[] {-2, -2, -2}, ps.executeBatch());
            ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(N), MAX(V) FROM B1");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertEquals(6, rs.getInt(2));
            assertEquals("b3", rs.getString(3));
            // Only N is rebound, so V keeps "b3". 4 is new, 1 repeats a primary key, and 5 follows
            // the failing set.
            for (int i : new int[] {4, 1, 5}) {
                ps.setInt(1, i);
                ps.addBatch();
            }
            assertThrows(BatchUpdateException.class, ps::executeBatch);
            rs = s.executeQuery("SELECT MAX(N) FROM B1");
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(1)); // the row after the failing one is not inserted
        }
    }

    @Test
    public void scrollInsensitiveOverTheClientCache() throws Exception {
        try (Connection c = connect("");
             Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
             ResultSet rs = s.executeQuery("SELECT X, 'r' || X FROM SYSTEM_RANGE(1, 15)")) {
            // An insensitive, read-only result set allows moves in both directions. last is row
            // 15, absolute(3) holds "r3", previous lands on 2, and first returns to 1.
            assertTrue(rs.last());
            assertEquals(15, rs.getRow());
            assertTrue(rs.absolute(3));
            assertEquals("r3", rs.getString(2));
            assertTrue(rs.previous());
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.first());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void longAndLongRawColumns() throws Exception {
        String text = "L".repeat(5000);
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE L1 (N NUMBER, T LONG)");
            s.execute("CREATE TABLE L2 (N NUMBER, R LONG RAW)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO L1 VALUES (?, ?)");
            // The stream is bound with its exact length, so all 5000 characters must come back.
            // Row 2 then binds a null LONG, which reads back as null.
            ps.setCharacterStream(2, new java.io.StringReader(text), text.length());
            ps.setInt(1, 1);
            ps.executeUpdate();
            ps.setNull(2, Types.LONGVARCHAR);
            ps.setInt(1, 2);
            ps.executeUpdate();
            ps = c.prepareStatement("INSERT INTO L2 VALUES (?, ?)");
            ps.setBinaryStream(2, new java.io.ByteArrayInputStream(bytes), bytes.length);
            ps.setInt(1, 2);
            ps.executeUpdate();
            ResultSet rs = s.executeQuery("SELECT T, N FROM L1 ORDER BY N");
            assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            assertTrue(rs.next());
            assertNull(rs.getString(1));
            // L2 holds one row, with N = 2 and the 3000 streamed bytes.
            rs = s.executeQuery("SELECT R FROM L2");
            assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertArrayEquals(bytes, rs.getBytes(1));
        }
    }

    @Test
    public void timestampWithTimeZoneAsTimestampOrText() throws Exception {
        String sql = "SELECT TO_TIMESTAMP_TZ('2024-02-03 04:05:06.5 +02:00', 'YYYY-MM-DD HH24:MI:SS.FF TZH:TZM') FROM DUAL";
        // With the option on, the column is typed TIMESTAMP and holds the instant of the offset
        // time. 04:05:06.5 at +02:00 is 02:05:06.5 UTC, which Timestamp.from gives.
        try (Connection c = connect(";FetchTSWTZasTimestamp=true"); ResultSet rs = c.createStatement().executeQuery(sql)) {
            assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertEquals(Timestamp.from(OffsetDateTime.parse("2024-02-03T04:05:06.5+02:00").toInstant()), rs.getTimestamp(1));
        }
        // Without the option, the value comes back as VARCHAR text. Only its leading date and time
        // are checked, not how the offset is written.
        try (Connection c = connect(""); ResultSet rs = c.createStatement().executeQuery(sql)) {
            assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertTrue(rs.getString(1).startsWith("2024-02-03 04:05:06.5"));
        }
    }
}
