/*
 * Covers session-level behaviour against the shared server. It tests LOB locators for reading,
 * partial writes and rebinding; commit and rollback under every commitBehavior value; serializable
 * isolation and read-only mode; savepoints; dictionary-backed DatabaseMetaData with the catalog
 * options; and cancelling or timing out a running statement. rows and one flatten result sets to
 * text, so each assertion compares a single string. Connections come from the base class connect,
 * with options appended to its URL.
 */
package com.lansadex.jdbc.oracle;

import static org.junit.Assert.*;

import com.lansadex.stubs.OracleStandIn;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.*;
import java.util.Arrays;
import java.util.StringJoiner;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import org.junit.Test;

public class OracleSessionTest extends OracleStandInTests {
    /**
     * Joins the requested columns of each remaining row with spaces, and the rows with ", ",
     * consuming the result set. A SQL NULL adds the text "null". For example, rows (M2, SYNONYM,
     * null) and (M1, TABLE, null) give "M2 SYNONYM null, M1 TABLE null".
     */
    private static String rows(ResultSet rs, int... cols) throws SQLException {
        StringJoiner all = new StringJoiner(", ");
        while (rs.next()) {
            StringJoiner row = new StringJoiner(" ");
            for (int c : cols)
                row.add(rs.getString(c));
            all.add(row.toString());
        }
        return all.toString();
    }

    /**
     * Returns the first column of every row, using a statement closed before returning. It suits
     * single-value queries such as COUNT(*).
     */
    private static String one(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement()) {
            return rows(s.executeQuery(sql), 1);
        }
    }

    @Test
    public void lobsAreReadAndWrittenThroughLocators() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE L1 (ID NUMBER, B BLOB, C CLOB)");
            // Byte i holds (byte) i, so the bytes run 0 to 127, then -128 upward, and any offset
            // error shows in the compared slices.
            byte[] big = new byte[3000];
            for (int i = 0; i < big.length; i++)
                big[i] = (byte) i;
            // Twelve characters repeated 40 times give 480 characters with accented letters, so
            // CLOB lengths and offsets are checked in characters.
            String text = "h\u00e9llo w\u00f6rld ".repeat(40);
            PreparedStatement ins = c.prepareStatement("INSERT INTO L1 VALUES (?, ?, ?)");
            ins.setInt(1, 1);
            ins.setBytes(2, big);
            ins.setString(3, text);
            ins.executeUpdate();
            ins.setInt(1, 2);
            // The length arguments cut the streams. Only the first 10 bytes of big, and only
            // "abcd" of "abcdef", are bound, as the reads of rows 2 and 3 check.
            ins.setBinaryStream(2, new ByteArrayInputStream(big), 10);
            ins.setString(3, "abc");
            ins.executeUpdate();
            ins.setInt(1, 3);
            ins.setBytes(2, new byte[] {1});
            ins.setCharacterStream(3, new StringReader("abcdef"), 4);
            ins.executeUpdate();
            ResultSet rs = s.executeQuery("SELECT B, C FROM L1 ORDER BY ID");
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            Clob cl = rs.getClob(2);
            assertEquals(3000, b.length());
            // LOB positions are 1-based. getBytes(1001, 500) is therefore big[1000] to big[1499],
            // and getSubString(6, 15) is text.substring(5, 20).
            assertArrayEquals(Arrays.copyOfRange(big, 1000, 1500), b.getBytes(1001, 500));
            assertArrayEquals(big, b.getBinaryStream().readAllBytes());
            assertEquals(text.length(), cl.length());
            assertEquals(text.substring(5, 20), cl.getSubString(6, 15));
            char[] chars = new char[text.length()];
            assertEquals(chars.length, cl.getCharacterStream().read(chars));
            assertEquals(text, new String(chars));
            assertTrue(rs.next());
            assertArrayEquals(Arrays.copyOf(big, 10), rs.getBytes(1));
            assertEquals("abc", rs.getString(2));
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {1}, rs.getBytes(1));
            assertEquals("abcd", rs.getString(2));
            // These edits go through the locators read from row 1, even though rs has moved on.
            // setBytes(2, {9, 9}) overwrites bytes 2 and 3, and truncate(4) leaves {0, 9, 9, 3}.
            // setString(1, "HÉ") overwrites the first two characters, and truncate(5) leaves
            // "HÉllo".
            b.setBytes(2, new byte[] {9, 9});
            b.truncate(4);
            cl.setString(1, "H\u00c9");
            cl.truncate(5);
            PreparedStatement upd = c.prepareStatement("UPDATE L1 SET B = ?, C = ? WHERE ID = ?");
            // Binding the edited locators writes them into row 1. Row 2 instead gets SerialBlob
            // and SerialClob, plain in-memory values from the rowset package rather than objects
            // from this driver.
            upd.setBlob(1, b);
            upd.setClob(2, cl);
            upd.setInt(3, 1);
            upd.executeUpdate();
            upd.setBlob(1, new SerialBlob(new byte[] {7, 8}));
            upd.setClob(2, new SerialClob("temp".toCharArray()));
            upd.setInt(3, 2);
            upd.executeUpdate();
            rs = s.executeQuery("SELECT B, C FROM L1 WHERE ID < 3 ORDER BY ID");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {0, 9, 9, 3}, rs.getBytes(1));
            assertEquals("H\u00c9llo", rs.getString(2));
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {7, 8}, rs.getBytes(1));
            assertEquals("temp", rs.getString(2));
        }
    }

    @Test
    public void transactionsCommitRollBackIsolateAndStayReadOnly() throws Exception {
        // other is a second session that watches from outside: c's inserts must stay invisible to
        // it until c commits.
        try (Connection other = connect(""); Statement o = other.createStatement()) {
            o.execute("CREATE TABLE T1 (N NUMBER)");
            int n = 0;
            // Each commitBehavior value gets a fresh connection. n counts committed rows, so after
            // the k-th pass n is k, since each pass commits one row and rolls one back.
            for (String b : new String[] {"serverDefault", "waitImmediate", "waitBatch", "noWaitImmediate", "noWaitBatch"})
                try (Connection c = connect(";commitBehavior=" + b); Statement s = c.createStatement()) {
                    c.setAutoCommit(false);
                    s.executeUpdate("INSERT INTO T1 VALUES (1)");
                    assertEquals("" + n, one(other, "SELECT COUNT(*) FROM T1"));
                    c.commit();
                    assertEquals("" + ++n, one(other, "SELECT COUNT(*) FROM T1"));
                    s.executeUpdate("INSERT INTO T1 VALUES (2)");
                    c.rollback();
                    // The rolled-back row 2 must be gone from c's own view as well, leaving n
                    // rows.
                    assertEquals("" + n, one(c, "SELECT COUNT(*) FROM T1"));
                }
            try (Connection c = connect("")) {
                // other is still in auto-commit, so its insert commits at once. c must keep seeing
                // n rows until its own commit ends the serializable transaction, and n + 1
                // afterwards.
                c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                c.setAutoCommit(false);
                assertEquals("" + n, one(c, "SELECT COUNT(*) FROM T1"));
                o.executeUpdate("INSERT INTO T1 VALUES (3)");
                assertEquals("" + n, one(c, "SELECT COUNT(*) FROM T1"));
                c.commit();
                assertEquals("" + (n + 1), one(c, "SELECT COUNT(*) FROM T1"));
            }
            try (Connection c = connect("")) {
                // The insert must fail with code 1456; fail() catches the case where it succeeds.
                c.setReadOnly(true);
                c.setAutoCommit(false);
                c.createStatement().executeUpdate("INSERT INTO T1 VALUES (4)");
                fail();
            } catch (SQLException e) {
                assertEquals(1456, e.getErrorCode());
            }
        }
    }

    @Test
    public void rollsBackToASavepoint() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE S1 (N NUMBER)");
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO S1 VALUES (1)");
            // The name holds a quote and a trailing statement. A sum of 5 (1 + 4) shows the DELETE
            // never ran and the rollback removed only row 2.
            Savepoint sp = c.setSavepoint("A\"; DELETE FROM S1");
            s.executeUpdate("INSERT INTO S1 VALUES (2)");
            c.rollback(sp);
            s.executeUpdate("INSERT INTO S1 VALUES (4)");
            c.commit();
            assertEquals("5", one(c, "SELECT SUM(N) FROM S1"));
            // After commit, all three savepoints, including the reused name A, are released.
            // Rolling back to any of them must fail with SQLState 3B001, the standard code for an
            // invalid savepoint.
            Savepoint a = c.setSavepoint("A"), b = c.setSavepoint("B"), again = c.setSavepoint("A");
            c.commit();
            for (Savepoint p : new Savepoint[] { a, b, again })
                try {
                    c.rollback(p);
                    fail();
                } catch (SQLException e) {
                    assertEquals("3B001", e.getSQLState());
                }
        }
    }

    @Test
    public void metaDataReadsTheDictionary() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // A table with a comment, a synonym and a procedure alias give each call something to
            // find. M3 also matches the pattern M_, but getTables must not list it.
            s.execute("CREATE TABLE M1 (ID NUMBER(5) PRIMARY KEY, V VARCHAR2(10) NOT NULL)");
            s.execute("COMMENT ON TABLE M1 IS 'meta'");
            s.execute("CREATE SYNONYM M2 FOR M1");
            s.execute("CREATE ALIAS M3 FOR 'java.lang.Thread.sleep'");
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Oracle", md.getDatabaseProductName());
            assertEquals(10, md.getDatabaseMajorVersion());
            assertEquals("M2 SYNONYM null, M1 TABLE null", rows(md.getTables(null, null, "M_", null), 3, 4, 5));
            // Columns 5, 7, 17 and 18 are DATA_TYPE, COLUMN_SIZE, ORDINAL_POSITION and
            // IS_NULLABLE. NUMBER(5) reads as 3 (Types.DECIMAL) with size 5, and VARCHAR2(10) as
            // 12 (Types.VARCHAR) with size 10. The synonym M2 repeats M1's columns.
            assertEquals("M1 ID 3 5 1 NO, M1 V 12 10 2 NO, M2 ID 3 5 1 NO, M2 V 12 10 2 NO",
                rows(md.getColumns(null, null, "M%", "%"), 3, 4, 5, 7, 17, 18));
            assertEquals("M1 ID 1", rows(md.getPrimaryKeys(null, null, "M1"), 3, 4, 5));
            // Column 8 is PROCEDURE_TYPE, where 1 is procedureNoResult. In getTypeInfo,
            // BINARY_FLOAT maps to 7, Types.REAL.
            assertEquals("M3 1", rows(md.getProcedures(null, null, "M3"), 3, 8));
            assertEquals("SYNONYM, TABLE, VIEW", rows(md.getTableTypes(), 1));
            assertTrue(rows(md.getTypeInfo(), 1, 2).contains("NUMBER 3, BINARY_FLOAT 7"));
            // Q"1 carries an embedded double quote, both in its quoted DDL name and as the table
            // pattern.
            s.execute("CREATE TABLE \"Q\"\"1\" (X NUMBER)");
            assertEquals("Q\"1 X", rows(md.getColumns(null, null, "Q\"1", "%"), 3, 4));
        }
        // With these options, synonyms drop out of the listing and the remarks column carries the
        // table comment that the default connection reported as null. The column pattern "_"
        // matches one-character names, so of ID and V only V qualifies.
        try (Connection c = connect(";CatalogOptions=1;CatalogIncludesSynonyms=false")) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("M1 TABLE meta", rows(md.getTables(null, null, "M_", null), 3, 4, 5));
            assertEquals("M1 V", rows(md.getColumns(null, null, "M%", "_"), 3, 4));
        }
    }

    @Test(timeout = 30000)
    public void cancelAndQueryTimeoutEndARunningStatement() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // SLEEP is Thread.sleep, so each of the 100000 rows waits 1 ms. The query would take
            // about 100 s, well past the 30 s limit, so it can end only through cancel or timeout.
            s.execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    s.cancel();
                } catch (Exception e) {
                }
            }).start();
            // Both passes expect code 1013. The first is ended by the cancel thread after one
            // second, and the second by the 1 s query timeout set at the end of the first pass.
            // After each, the same connection must still answer a query.
            for (int i = 0; i < 2; i++) {
                try {
                    s.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) WHERE SLEEP(1) IS NULL");
                    fail();
                } catch (SQLException e) {
                    assertEquals(1013, e.getErrorCode());
                }
                assertEquals("1", one(c, "SELECT 1 FROM DUAL"));
                s.setQueryTimeout(1);
            }
        }
    }
}
