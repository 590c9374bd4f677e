/*
 * Drives the driver end to end through DriverManager against the server the base class starts. It
 * covers login by SID and by service name, login and routing errors, DDL and DML with update
 * counts, column types and values, fetching a longer result, server error numbers, JDBC escape
 * translation and the command-line main. Each test opens its own connection through the local
 * connect, so tests share only the server and whatever tables they create.
 */
package com.lansadex.jdbc.oracle;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.*;
import org.junit.Test;

public class OracleDriverTest extends OracleStandInTests {
    /**
     * Builds its own URL instead of the base url field, so the target key (SID= or serviceName=)
     * and the password can vary; the user is always scott.
     */
    private static Connection connect(String target, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:lansadex:oracle://localhost:" + server.getPort() + ";" + target + ";user=scott;password=" + password);
    }

    @Test
    public void connectsBySidAndServiceName() throws Exception {
        // The same database must answer under both target keys. The version text shows the login
        // completed and metadata came back.
        for (String target : new String[] {"SID=ORCL", "serviceName=ORCL"}) {
            try (Connection c = connect(target, "tiger")) {
                assertTrue(c.getMetaData().getDatabaseProductVersion().contains("10.2.0.1.0"));
            }
        }
    }

    @Test
    public void wrongPasswordGivesLoginError() {
        try {
            // close runs only if the login wrongly succeeds. Otherwise the catch expects code 1017
            // for a password other than the one the server was started with.
            connect("SID=ORCL", "lion").close();
            fail();
        } catch (SQLException e) {
            assertEquals(1017, e.getErrorCode());
        }
    }

    @Test
    public void unknownSidIsRefused() {
        try {
            // An unknown SID must fail with SQLState 08001, the standard class for a client that
            // cannot connect, and with code 12505.
            connect("SID=NOPE", "tiger").close();
            fail();
        } catch (SQLException e) {
            assertEquals("08001", e.getSQLState());
            assertEquals(12505, e.getErrorCode());
        }
    }

    @Test
    public void statementsRunWithCountsAndTypes() throws Exception {
        try (Connection c = connect("SID=ORCL", "tiger"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE T1 (N NUMBER(10,2), V VARCHAR2(20), C CHAR(3), D DATE, TS TIMESTAMP(6), R RAW(4), X NUMBER)");
            // 'xy' in CHAR(3) and 0AFF in RAW(4) set up the padding and byte checks below. The
            // second insert leaves every column but N null, which is why the UPDATE counts two
            // rows.
            assertEquals(1, s.executeUpdate("INSERT INTO T1 VALUES (-12.5, 'abc', 'xy', DATE '2024-02-03', "
                + "TIMESTAMP '2024-02-03 04:05:06.789', HEXTORAW('0AFF'), NULL)"));
            assertEquals(1, s.executeUpdate("INSERT INTO T1 (N) VALUES (7)"));
            assertEquals(2, s.executeUpdate("UPDATE T1 SET X = 1"));
            try (ResultSet rs = s.executeQuery("SELECT N, V, C, D, TS, R, X FROM T1 ORDER BY N")) {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(7, md.getColumnCount());
                assertEquals("V", md.getColumnName(2));
                assertEquals(Types.VARCHAR, md.getColumnType(2));
                // NUMBER(10,2) is expected as DECIMAL, the DATE column as TIMESTAMP (its time part
                // reads back as midnight), and RAW as VARBINARY.
                assertEquals(Types.DECIMAL, md.getColumnType(1));
                assertEquals(Types.TIMESTAMP, md.getColumnType(4));
                assertEquals(Types.VARBINARY, md.getColumnType(6));
                // ORDER BY N puts -12.5 first. Its CHAR value comes back blank-padded to three
                // characters, and HEXTORAW('0AFF') comes back as bytes 10 and -1 (0x0A and 0xFF).
                assertTrue(rs.next());
                assertEquals(0, new BigDecimal("-12.5").compareTo(rs.getBigDecimal(1)));
                assertEquals("abc", rs.getString(2));
                assertEquals("xy ", rs.getString(3));
                assertEquals(Timestamp.valueOf("2024-02-03 00:00:00"), rs.getTimestamp(4));
                assertEquals(Timestamp.valueOf("2024-02-03 04:05:06.789"), rs.getTimestamp(5));
                assertArrayEquals(new byte[] {10, -1}, rs.getBytes(6));
                assertEquals(1, rs.getInt(7));
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                assertNull(rs.getString(2));
                assertTrue(rs.wasNull());
                assertFalse(rs.next());
            }
            // 1E-130 lies at the small end of the NUMBER range. assertEquals on BigDecimal also
            // compares scale, so the decoded exponent must come back exactly.
            try (ResultSet rs = s.executeQuery("SELECT 1E-130 FROM DUAL")) {
                assertTrue(rs.next());
                assertEquals(new BigDecimal("1E-130"), rs.getBigDecimal(1));
            }
            assertEquals(2, s.executeUpdate("DELETE FROM T1"));
            s.execute("DROP TABLE T1");
        }
    }

    @Test
    public void fetchesRowsBeyondThePrefetch() throws Exception {
        try (Connection c = connect("SID=ORCL", "tiger"); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 25)")) {
            int n = 0;
            // The values must arrive as 1 to 25 in order, with none lost or repeated, however many
            // fetch round trips the driver needs.
            while (rs.next())
                assertEquals(++n, rs.getInt(1));
            assertEquals(25, n);
        }
    }

    @Test
    public void serverErrorCarriesOraNumber() throws Exception {
        try (Connection c = connect("SID=ORCL", "tiger"); Statement s = c.createStatement()) {
            // The error code 942 must agree with the ORA-00942 text in the message.
            s.executeQuery("SELECT * FROM NO_SUCH_TABLE");
            fail();
        } catch (SQLException e) {
            assertEquals(942, e.getErrorCode());
            assertTrue(e.getMessage().contains("ORA-00942"));
        }
    }

    @Test
    public void escapesAreTranslated() throws Exception {
        try (Connection c = connect("SID=ORCL", "tiger"); Statement s = c.createStatement()) {
            // nativeSQL rewrites only the escape: {fn ucase(...)} becomes UPPER(...) and the rest
            // is left unchanged. The query then checks that lcase and a {d ...} date literal run
            // on the server.
            assertEquals("SELECT UPPER('a') FROM DUAL", c.nativeSQL("SELECT {fn ucase('a')} FROM DUAL"));
            ResultSet rs = s.executeQuery("SELECT {fn lcase('AB')}, {d '2024-02-03'} FROM DUAL");
            assertTrue(rs.next());
            assertEquals("ab", rs.getString(1));
            assertEquals(Date.valueOf("2024-02-03"), rs.getDate(2));
        }
    }

    @Test
    public void mainPrintsDriverInfo() {
        // System.out is swapped out to capture main's output and restored in finally, so a failure
        // inside main cannot leave later tests writing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b));
        try {
            OracleDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(b.toString().contains("Oracle JDBC Driver"));
        assertTrue(b.toString().contains("SID="));
    }
}
