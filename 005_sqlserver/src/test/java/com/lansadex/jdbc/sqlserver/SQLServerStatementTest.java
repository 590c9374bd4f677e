/*
 * Exercises the SQL Server driver end to end through DriverManager against a SQLServerStandIn
 * started once for the class on a port the OS picks. The shared url ends in "password=", so each
 * test appends the password it wants, either "secret" through connect() or a wrong one. Each test
 * opens its own connection and creates its own tables, and the server is closed after the last
 * test.
 */
package com.lansadex.jdbc.sqlserver;

import static org.junit.Assert.*;

import com.lansadex.stubs.SQLServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connect and plain statements through DriverManager, against the stand-in on a free port. */
public class SQLServerStatementTest {
    private static SQLServerStandIn server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        server = new SQLServerStandIn(0, "sa", "secret");
        url = "jdbc:lansadex:sqlserver://localhost:" + server.getPort() + ";databaseName=test;user=sa;password=";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(url + "secret");
    }

    @Test
    public void wrongPasswordGivesTheLoginError() {
        try {
            DriverManager.getConnection(url + "wrong");
            fail();
        } catch (SQLException e) {
            // The login failure must reach the caller with the server's error number and SQL state
            // kept, not as a generic connect error.
            assertEquals(18456, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
        }
    }

    @Test
    public void ddlDmlAndTypes() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // execute returns false because CREATE TABLE produces an update count, not a result
            // set.
            assertFalse(s.execute("CREATE TABLE types (i INT, b BIGINT, d DECIMAL(10,2), f FLOAT, t BIT, c CHAR(3),"
                + " v VARCHAR(10), n NVARCHAR(10), dt DATETIME, bin VARBINARY(4), z INT)"));
            assertEquals(1, s.executeUpdate("INSERT INTO types VALUES (-7, 9000000000, -12.34, 1.5, 1, 'ab', 'xyz',"
                + " N'Grüße Ωμ', '2024-01-02 03:04:05.123', 0x0102, NULL)"));
            // Only i is given, so every other column of this second row is NULL; the UPDATE below
            // then touches both rows, hence 2.
            assertEquals(1, s.executeUpdate("INSERT INTO types (i) VALUES (2)"));
            assertEquals(2, s.executeUpdate("UPDATE types SET z = 5"));
            try (ResultSet r = s.executeQuery("SELECT * FROM types ORDER BY i")) {
                ResultSetMetaData m = r.getMetaData();
                assertEquals(11, m.getColumnCount());
                assertEquals("I", m.getColumnName(1));
                assertEquals(Types.INTEGER, m.getColumnType(1));
                assertEquals(Types.BIGINT, m.getColumnType(2));
                assertEquals(Types.DECIMAL, m.getColumnType(3));
                assertEquals(10, m.getPrecision(3));
                assertEquals(2, m.getScale(3));
                assertEquals("char", m.getColumnTypeName(6));
                assertEquals("datetime", m.getColumnTypeName(9));
                assertTrue(r.next());
                assertEquals(-7, r.getInt(1));
                assertEquals(9000000000L, r.getLong(2));
                assertEquals(new BigDecimal("-12.34"), r.getBigDecimal(3));
                assertEquals(1.5, r.getDouble(4), 0);
                assertTrue(r.getBoolean(5));
                // CHAR(3) pads the two-character value with a trailing space, so the driver must
                // not trim fixed-width strings.
                assertEquals("ab ", r.getString(6));
                assertEquals("xyz", r.getString(7));
                // The N'' literal carries non-ASCII text, so this checks that NVARCHAR survives
                // the round trip in both directions.
                assertEquals("Grüße Ωμ", r.getString(8));
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), r.getTimestamp(9));
                assertArrayEquals(new byte[] { 1, 2 }, r.getBytes(10));
                assertEquals(5, r.getInt(11));
                assertTrue(r.next());
                // ORDER BY i puts -7 first and 2 second, so this is the row from the column-list
                // INSERT, whose BIGINT is NULL: getString gives null and wasNull confirms it.
                assertNull(r.getString(2));
                assertTrue(r.wasNull());
                assertFalse(r.next());
            }
            // Two rows exist, so getting exactly one shows the max-rows limit is applied.
            s.setMaxRows(1);
            try (ResultSet r = s.executeQuery("SELECT i FROM types")) {
                assertTrue(r.next());
                assertFalse(r.next());
            }
            assertEquals(2, s.executeUpdate("DELETE FROM types"));
            // The explicit close is followed by the try-with-resources close, so closing a closed
            // statement must not throw.
            s.close();
            assertTrue(s.isClosed());
        }
    }

    @Test
    public void severalResultsFromOneExecute() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE multi (x INT)");
            // Three results come back in order: update count 1, a result set, update count 1.
            // execute reports false because the first one is a count.
            assertFalse(s.execute("INSERT INTO multi VALUES (1); SELECT x FROM multi; UPDATE multi SET x = 2"));
            assertEquals(1, s.getUpdateCount());
            assertTrue(s.getMoreResults());
            ResultSet r = s.getResultSet();
            assertTrue(r.next());
            assertEquals(1, r.getInt(1));
            // getMoreResults moves past the result set (closing it by default) to the UPDATE's
            // count, so it returns false while getUpdateCount is still 1. Only false together with
            // -1 means no results are left.
            assertFalse(s.getMoreResults());
            assertEquals(1, s.getUpdateCount());
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount());
        }
    }

    @Test
    public void serverMessagesAreWarnings() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("PRINT 'hello ' + 'there'");
            SQLWarning w = s.getWarnings();
            assertNotNull(w);
            // endsWith, because the driver may put a prefix in front of the PRINT text.
            assertTrue(w.getMessage().endsWith("hello there"));
        }
    }

    @Test
    public void serverErrorsKeepNumberAndState() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            try {
                s.executeQuery("SELECT * FROM missing");
                fail();
            } catch (SQLException e) {
                assertEquals(208, e.getErrorCode());
                assertEquals("42S02", e.getSQLState());
            }
            // After the failed query the same statement must still work, so an error must not
            // leave the statement or connection unusable.
            try (ResultSet r = s.executeQuery("SELECT 3")) {
                assertTrue(r.next());
                assertEquals(3, r.getInt(1));
            }
        }
    }

    @Test
    public void escapes() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // nativeSQL only rewrites the escapes, with no round trip: {fn UCASE} becomes UPPER
            // and {d ...} becomes a CONVERT to DATETIME.
            assertEquals("SELECT UPPER('a'), CONVERT(DATETIME, '2024-01-02')", c.nativeSQL("SELECT {fn UCASE('a')}, {d '2024-01-02'}"));
            s.execute("CREATE TABLE e1 (k INT, v VARCHAR(5)); CREATE TABLE e2 (k INT); INSERT INTO e1 VALUES (1, 'ab'); INSERT INTO e2 VALUES (2)");
            // The outer join matches e2.k = 2 to e1.k = 1, so its single row carries 'ab'
            // upper-cased, the {ts} literal and k = 1.
            try (ResultSet r = s.executeQuery("SELECT {fn UCASE(e1.v)}, {ts '2024-05-06 07:08:09'}, e1.k FROM {oj e2 LEFT OUTER JOIN e1 ON e1.k = e2.k - 1}")) {
                assertTrue(r.next());
                assertEquals("AB", r.getString(1));
                assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), r.getTimestamp(2));
                assertEquals(1, r.getInt(3));
            }
        }
    }

    @Test
    public void driverMainPrintsDriverInfo() {
        // System.out is swapped for a buffer so main's output can be checked, and it is restored
        // in finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            SQLServerDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(b.toString().startsWith("SQLServer JDBC Driver"));
        assertTrue(b.toString().contains("serverName"));
    }
}
