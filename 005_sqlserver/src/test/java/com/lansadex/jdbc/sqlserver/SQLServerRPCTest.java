/*
 * Runs prepared and callable statements, batches and identity keys through DriverManager against
 * one SQLServerStandIn on the rpc database, shared by every test in the class. Each test makes its
 * own tables and procedures under names no other test uses. It then checks values, update counts
 * and error codes as JDBC returns them.
 */
package com.lansadex.jdbc.sqlserver;

import static org.junit.Assert.*;

import com.lansadex.stubs.SQLServerStandIn;

import java.math.BigDecimal;
import java.sql.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Prepared and callable statements, batches and generated keys, against the stand-in. */
public class SQLServerRPCTest {
    private static SQLServerStandIn server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        server = new SQLServerStandIn(0, "sa", "secret");
        url = "jdbc:lansadex:sqlserver://localhost:" + server.getPort() + ";databaseName=rpc;user=sa;password=secret";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void preparedStatementWithParametersOfEachType() throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE p (i INT, b BIGINT, d DECIMAL(10,3), f FLOAT, t BIT, v NVARCHAR(10), dt DATETIME, bin VARBINARY(4))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO p VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            // The two rows differ in every column. k = 1 and 2 give BIGINT values 9000000000 and
            // 18000000000, both past the int range, plus decimals with 2 and 3 fraction digits, a
            // true and a false bit, and one binary value against one SQL NULL.
            for (int k = 1; k <= 2; k++) {
                ps.setInt(1, k);
                ps.setLong(2, 9000000000L * k);
                ps.setBigDecimal(3, new BigDecimal(k == 1 ? "-12.34" : "5.678"));
                ps.setDouble(4, 1.5 * k);
                ps.setBoolean(5, k == 1);
                ps.setString(6, "Grüße " + k);
                ps.setTimestamp(7, Timestamp.valueOf("2024-01-0" + k + " 03:04:05.123"));
                if (k == 1)
                    ps.setBytes(8, new byte[] { 1, 2 });
                else
                    ps.setNull(8, Types.VARBINARY);
                assertEquals(1, ps.executeUpdate());
            }
            // Parameter metadata reports how the driver declares each parameter: the string
            // parameter as nvarchar(4000), not as the column's NVARCHAR(10).
            ParameterMetaData md = ps.getParameterMetaData();
            assertEquals(8, md.getParameterCount());
            assertEquals(Types.BIGINT, md.getParameterType(2));
            assertEquals("nvarchar(4000)", md.getParameterTypeName(6));
            PreparedStatement q = c.prepareStatement("SELECT * FROM p WHERE i = ?");
            q.setInt(1, 2);
            try (ResultSet r = q.executeQuery()) {
                assertTrue(r.next());
                assertEquals(18000000000L, r.getLong(2));
                assertEquals(new BigDecimal("5.678"), r.getBigDecimal(3));
                assertEquals(3.0, r.getDouble(4), 0);
                assertFalse(r.getBoolean(5));
                assertEquals("Grüße 2", r.getString(6));
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), r.getTimestamp(7));
                assertNull(r.getBytes(8));
            }
            q.setInt(1, 1);
            try (ResultSet r = q.executeQuery()) {
                assertTrue(r.next());
                // -12.34 comes back with the column's scale of 3. BigDecimal.equals also compares
                // scale, so -12.34 would not match.
                assertEquals(new BigDecimal("-12.340"), r.getBigDecimal(3));
                assertArrayEquals(new byte[] { 1, 2 }, r.getBytes(8));
            }
            // A query made only of parameters. The date comes back as a timestamp at midnight, and
            // the time as a timestamp on the fixed day the assertion names.
            q = c.prepareStatement("SELECT ?, ?");
            q.setDate(1, Date.valueOf("2024-05-06"));
            q.setTime(2, Time.valueOf("07:08:09"));
            try (ResultSet r = q.executeQuery()) {
                assertTrue(r.next());
                assertEquals(Timestamp.valueOf("2024-05-06 00:00:00"), r.getTimestamp(1));
                assertEquals(Timestamp.valueOf("1900-01-01 07:08:09"), r.getTimestamp(2));
            }
        }
    }

    @Test
    public void callableStatementOutputsReturnStatusAndResults() throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE nums (n INT); INSERT INTO nums VALUES (1); INSERT INTO nums VALUES (2); INSERT INTO nums VALUES (7)");
            // calc sets three outputs from @x, returns a result of the nums rows below @x, and
            // returns a status of @x + 100.
            s.execute("CREATE PROCEDURE calc @x INT, @d DECIMAL(10,2) OUTPUT, @s VARCHAR(20) OUTPUT, @t DATETIME OUTPUT AS"
                + " SELECT @d = @x * 1.5, @s = 'n' + CAST(@x AS VARCHAR(10)), @t = DATEADD(DAY, @x, CAST('2024-01-01' AS DATETIME));"
                + " SELECT n FROM nums WHERE n < @x ORDER BY n; RETURN @x + 100");
            // Marker 1 is the return status, marker 2 is the input @x, and markers 3 to 5 are the
            // outputs.
            CallableStatement cs = c.prepareCall("{? = call calc(?, ?, ?, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.registerOutParameter(3, Types.DECIMAL, 2);
            cs.registerOutParameter(4, Types.VARCHAR);
            cs.registerOutParameter(5, Types.TIMESTAMP);
            // Runs with x = 3 and x = 9: for 3 the result holds 1 and 2, and for 9 it also holds
            // 7. The return status is 103 or 109, @d is 4.50 or 13.50, @s is n3 or n9, and the day
            // of month is x + 1, zero-padded below 10.
            for (int x = 3; x <= 9; x += 6) {
                cs.setInt(2, x);
                assertTrue(cs.execute());
                try (ResultSet r = cs.getResultSet()) {
                    assertTrue(r.next());
                    assertEquals(1, r.getInt(1));
                    assertTrue(r.next());
                    assertEquals(2, r.getInt(1));
                    assertEquals(x > 7, r.next());
                }
                // The return status and outputs are read only after the result set has been read
                // and closed.
                assertEquals(x + 100, cs.getInt(1));
                assertEquals(new BigDecimal(x * 3).divide(new BigDecimal(2)).setScale(2), cs.getBigDecimal(3));
                assertEquals("n" + x, cs.getString(4));
                assertEquals(Timestamp.valueOf("2024-01-" + (x < 9 ? "0" : "") + (1 + x) + " 00:00:00"), cs.getTimestamp(5));
            }
            // literal arguments go in the statement text
            s.execute("CREATE PROCEDURE addv @a INT, @b INT, @c INT OUTPUT AS SELECT @c = @a + @b; SELECT @c");
            s.execute("CREATE PROCEDURE st @x INT AS SELECT n FROM nums WHERE n < @x; RETURN @x * 10");
            // EXEC passes all three arguments as literals, NULL for the output, and the
            // procedure's own SELECT @c returns 4.
            try (ResultSet r = s.executeQuery("EXEC addv 1, 3, NULL")) {
                assertTrue(r.next());
                assertEquals(4, r.getInt(1));
            }
            // With literals 1 and 7 in the call, the only marker is the output, so it is parameter
            // 1 and ends as 8.
            cs = c.prepareCall("{call addv(1, 7, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.execute();
            assertEquals(8, cs.getInt(1));
            // st(4) returns rows 1 and 2, so execute() reports a result set whether or not the
            // return status 40 is requested.
            assertTrue(c.prepareCall("{call st(4)}").execute());
            cs = c.prepareCall("{? = call st(4)}");
            cs.registerOutParameter(1, Types.INTEGER);
            assertTrue(cs.execute());
            assertEquals(40, cs.getInt(1));
        }
        // This connection uses receiveStringParameterType=describe. With no return-status marker,
        // @x is parameter 1 and the outputs move to 2 to 4, so x = 4 gives n4 and 6.00.
        try (Connection c = DriverManager.getConnection(url + ";receiveStringParameterType=describe")) {
            CallableStatement cs = c.prepareCall("{call calc(?, ?, ?, ?)}");
            cs.setInt(1, 4);
            cs.registerOutParameter(2, Types.DECIMAL, 2);
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.registerOutParameter(4, Types.TIMESTAMP);
            cs.execute();
            assertEquals("n4", cs.getString(3));
            assertEquals(new BigDecimal("6.00"), cs.getBigDecimal(2));
        }
    }

    @Test
    public void batchesGiveTheirUpdateCounts() throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.addBatch("CREATE TABLE bt (k INT PRIMARY KEY)");
            s.addBatch("INSERT INTO bt VALUES (1)");
            s.addBatch("INSERT INTO bt VALUES (2)");
            // CREATE TABLE counts 0 rows, and each INSERT counts 1.
            assertArrayEquals(new int[] { 0, 1, 1 }, s.executeBatch());
            // The update turns 1 and 2 into 11 and 12 (count 2), then inserting 11 breaks the
            // primary key. Only that one count comes back, the DELETE never runs, and 11 and 12
            // stay in the table.
            s.addBatch("UPDATE bt SET k = k + 10");
            s.addBatch("INSERT INTO bt VALUES (11)");
            s.addBatch("DELETE FROM bt");
            try {
                s.executeBatch();
                fail();
            } catch (BatchUpdateException e) {
                assertArrayEquals(new int[] { 2 }, e.getUpdateCounts());
            }
            PreparedStatement ps = c.prepareStatement("INSERT INTO bt VALUES (?)");
            ps.setInt(1, 20);
            assertEquals(1, ps.executeUpdate());
            for (int k = 21; k <= 23; k++) {
                ps.setInt(1, k);
                ps.addBatch();
            }
            assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
            // 20 becomes 30 and 22 becomes 32, but changing 21 to 23 collides with the existing 23
            // and fails with error 2627. The prepared batch keeps going past the failed row and
            // marks it EXECUTE_FAILED.
            ps = c.prepareStatement("UPDATE bt SET k = ? WHERE k = ?");
            for (int k = 20; k <= 22; k++) {
                ps.setInt(1, k == 21 ? 23 : k + 10);
                ps.setInt(2, k);
                ps.addBatch();
            }
            try {
                ps.executeBatch();
                fail();
            } catch (BatchUpdateException e) {
                assertEquals(2627, e.getErrorCode());
                assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
            }
            s.execute("CREATE PROCEDURE addbt @k INT AS INSERT INTO bt VALUES (@k)");
            CallableStatement cs = c.prepareCall("{call addbt(?)}");
            for (int k = 50; k <= 51; k++) {
                cs.setInt(1, k);
                cs.addBatch();
            }
            // Each procedure call in the batch reports the one row its INSERT adds.
            assertArrayEquals(new int[] { 1, 1 }, cs.executeBatch());
            try (ResultSet r = s.executeQuery("SELECT COUNT(*), SUM(k) FROM bt")) {
                assertTrue(r.next());
                // The 8 rows left are 11, 12, 30, 21, 32, 23, 50 and 51.
                assertEquals(8, r.getInt(1));
                assertEquals(11 + 12 + 30 + 21 + 32 + 23 + 50 + 51, r.getInt(2));
            }
        }
    }

    @Test
    public void generatedKeysAreTheIdentityValues() throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // The identity starts at 1, so the plain statement's key is 1 and the prepared inserts
            // get 2 and 3. Each key result holds exactly one row.
            s.execute("CREATE TABLE gk (id INT IDENTITY, v VARCHAR(5))");
            assertEquals(1, s.executeUpdate("INSERT INTO gk (v) VALUES ('a')", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = s.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt(1));
            PreparedStatement ps = c.prepareStatement("INSERT INTO gk (v) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
            for (int k = 2; k <= 3; k++) {
                ps.setString(1, "b" + k);
                assertEquals(1, ps.executeUpdate());
                keys = ps.getGeneratedKeys();
                assertTrue(keys.next());
                assertEquals(k, keys.getLong(1));
                assertFalse(keys.next());
            }
        }
    }
}
