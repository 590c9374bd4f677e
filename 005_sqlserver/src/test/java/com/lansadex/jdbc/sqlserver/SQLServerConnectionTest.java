/*
 * Runs JDBC calls through DriverManager against one SQLServerStandIn that start() opens on a free
 * port and stop() closes. Every test shares its databases, so each test uses table names no other
 * test uses. connect() adds databaseName=tx and any extra properties to the shared URL. first()
 * reads one column of the first row and closes the result, and count() builds a COUNT(*) query on
 * top of it. validateIsClosedAsksTheServer starts a second server of its own because it shuts that
 * server down.
 */
package com.lansadex.jdbc.sqlserver;

import static org.junit.Assert.*;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.extensions.ExtConnection;
import com.lansadex.jdbc.extensions.ExtDatabaseMetaData;
import com.lansadex.stubs.SQLServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.*;
import java.util.List;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Transactions, connection settings, metadata, cancel and long data through DriverManager against the stand-in. */
public class SQLServerConnectionTest {
    private static SQLServerStandIn server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick any free port, and getPort() then returns the port chosen,
        // which the URL needs.
        server = new SQLServerStandIn(0, "sa", "secret");
        url = "jdbc:lansadex:sqlserver://localhost:" + server.getPort() + ";user=sa;password=secret";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * props must be empty or start with a semicolon, because it is appended right after the
     * databaseName setting.
     */
    private static Connection connect(String props) throws SQLException {
        return DriverManager.getConnection(url + ";databaseName=tx" + props);
    }

    /**
     * Fails the test when the result has no row. The try closes the result even when the assertion
     * throws, so callers can pass executeQuery() straight in.
     */
    private static String first(ResultSet r, String column) throws SQLException {
        try (ResultSet x = r) {
            assertTrue(x.next());
            return x.getString(column);
        }
    }

    /**
     * The count column is aliased n so first() can read it by label. table is pasted into the SQL
     * text, which lets a caller append a WHERE clause, as the cancel tests do with a condition
     * that matches nothing.
     */
    private static int count(Connection c, String table) throws SQLException {
        try (Statement s = c.createStatement()) {
            return Integer.parseInt(first(s.executeQuery("SELECT COUNT(*) n FROM " + table), "n"));
        }
    }

    @Test
    public void commitAndRollbackInBothTransactionModes() throws SQLException {
        for (String mode : new String[] { "implicit", "explicit" })
            try (Connection c = connect(";transactionMode=" + mode); Connection other = connect(""); Statement s = c.createStatement()) {
                // Each mode gets its own table, t_implicit or t_explicit, because tables persist
                // on the shared server between loop passes. The second connection keeps default
                // settings, so its counts show only committed rows.
                String t = "t_" + mode;
                c.setAutoCommit(false);
                s.execute("CREATE TABLE " + t + " (x INT)");
                s.execute("INSERT INTO " + t + " VALUES (1)");
                c.commit();
                s.execute("INSERT INTO " + t + " VALUES (2)");
                c.rollback();
                assertEquals(1, count(other, t));
                s.execute("INSERT INTO " + t + " VALUES (3)");
                // Turning auto-commit on in the middle of a transaction must commit it. Without
                // that, other would still count 1 instead of 2, since row 3 would stay pending.
                c.setAutoCommit(true);
                assertEquals(2, count(other, t));
            }
    }

    @Test
    public void rollbackToASavepoint() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // The table is created before auto-commit is turned off, so the table itself is never
            // rolled back.
            s.execute("CREATE TABLE sp (x INT)");
            c.setAutoCommit(false);
            s.execute("INSERT INTO sp VALUES (1)");
            Savepoint one = c.setSavepoint();
            s.execute("INSERT INTO sp VALUES (2)");
            Savepoint two = c.setSavepoint("two");
            s.execute("INSERT INTO sp VALUES (3)");
            // Releasing two and then setting a new named savepoint checks that the release leaves
            // later savepoints working.
            c.releaseSavepoint(two);
            Savepoint second = c.setSavepoint("second");
            s.execute("INSERT INTO sp VALUES (4)");
            // Rolling back to second removes only row 4, so c still counts rows 1, 2 and 3 in its
            // own open transaction. Rolling back to one then drops 2 and 3, which leaves one
            // committed row.
            c.rollback(second);
            assertEquals(3, count(c, "sp"));
            c.rollback(one);
            c.commit();
            assertEquals(1, count(c, "sp"));
        }
    }

    @Test
    public void isolationLevelIsSetOnTheServer() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
            // Reads the level from the server's session view, which proves the setter sent it
            // rather than only storing it in the driver.
            assertEquals("SERIALIZABLE", first(s.executeQuery("SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()"), "ISOLATION_LEVEL"));
        }
    }

    @Test
    public void catalogSwitchesTheDatabase() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            assertEquals("tx", c.getCatalog());
            c.setCatalog("other");
            assertEquals("other", c.getCatalog());
            // The table is created in database other, so after switching back to tx the lookup
            // must fail with error code 208.
            s.execute("CREATE TABLE only_other (x INT)");
            c.setCatalog("tx");
            try {
                s.executeQuery("SELECT * FROM only_other");
                fail();
            } catch (SQLException e) {
                assertEquals(208, e.getErrorCode());
            }
        }
    }

    @Test
    public void resetRestoresTheOriginalSettings() throws SQLException {
        try (Connection c = connect("")) {
            // Created in tx with auto-commit still on, so the table survives the reset. count()
            // returning 0 afterwards proves the catalog is back on tx.
            c.createStatement().execute("CREATE TABLE home (x INT)");
            c.setCatalog("away");
            c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            c.setAutoCommit(false);
            c.setReadOnly(true);
            assertTrue(c.isReadOnly());
            ((BaseConnection) c).reset();
            // reset() must put catalog, isolation, auto-commit and read-only back to the values
            // the connection opened with.
            assertEquals("tx", c.getCatalog());
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
            assertTrue(c.getAutoCommit());
            assertFalse(c.isReadOnly());
            assertEquals(0, count(c, "home"));
        }
    }

    @Test
    public void clientInformationIsCutToTheServerLength() throws SQLException {
        try (Connection c = connect("")) {
            ExtConnection e = (ExtConnection) c;
            // 200 characters exceed the 128 the server allows, so the name is cut to 128 and a
            // warning is added to the connection. The metadata reports the same limit of 128.
            e.setClientApplicationName("a".repeat(200));
            assertEquals("a".repeat(128), e.getClientApplicationName());
            assertNotNull(c.getWarnings());
            // A value within the limit comes back unchanged.
            e.setClientAccountingInfo("dept 7");
            assertEquals("dept 7", e.getClientAccountingInfo());
            assertEquals(128, ((ExtDatabaseMetaData) c.getMetaData()).getClientApplicationNameLength());
        }
    }

    @Test
    public void validateIsClosedAsksTheServer() throws Exception {
        // Uses its own server because the test shuts it down. With validateIsClosed=true,
        // isClosed() checks with the server, so it turns true once the server is gone even though
        // c.close() was never called.
        SQLServerStandIn own = new SQLServerStandIn(0, "sa", "secret");
        Connection c = DriverManager.getConnection("jdbc:lansadex:sqlserver://localhost:" + own.getPort() + ";user=sa;password=secret;validateIsClosed=true");
        assertFalse(c.isClosed());
        own.close();
        assertTrue(c.isClosed());
    }

    @Test
    public void databaseMetaData() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE meta (id INT PRIMARY KEY, name VARCHAR(20))");
            // Gives the catalog a procedure backed by a Java static method, so the procedure
            // lookups below have something to find.
            s.execute("CREATE ALIAS meta_proc FOR 'java.lang.Math.abs(int)'");
            DatabaseMetaData m = c.getMetaData();
            assertEquals("SQL Server", m.getDatabaseProductName());
            assertEquals(8, m.getDatabaseMajorVersion());
            assertTrue(m.supportsSavepoints() && m.supportsGetGeneratedKeys());
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, c.getHoldability());
            // Names come back in upper case, so lower-case patterns still match. The pattern n%
            // matches NAME only, not ID.
            assertEquals("META", first(m.getTables(null, null, "meta", new String[] { "TABLE" }), "TABLE_NAME"));
            assertEquals("NAME", first(m.getColumns(null, null, "meta", "n%"), "COLUMN_NAME"));
            assertEquals("ID", first(m.getPrimaryKeys(null, null, "meta"), "COLUMN_NAME"));
            assertEquals("META_PROC", first(m.getProcedures(null, null, "meta_proc"), "PROCEDURE_NAME"));
            // The first procedure column is the return value, whose COLUMN_TYPE is
            // DatabaseMetaData.procedureColumnReturn, 5.
            assertEquals("5", first(m.getProcedureColumns(null, null, "meta_proc", null), "COLUMN_TYPE"));
            // Only the first row is compared, so these checks depend on row order: TINYINT comes
            // first among types and SYSTEM TABLE first among table types.
            assertEquals("TINYINT", first(m.getTypeInfo(), "TYPE_NAME"));
            assertEquals("SYSTEM TABLE", first(m.getTableTypes(), "TABLE_TYPE"));
        }
    }

    @Test
    public void cancelEndsARunningStatement() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // A second thread cancels after 500 ms while the main thread is blocked in a 10-second
            // wait. Its exceptions are ignored, so a cancel that never arrives shows up as fail()
            // after the full wait.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    s.cancel();
                } catch (Exception e) {
                }
            }).start();
            try {
                s.execute("WAITFOR DELAY '00:00:10'");
                fail();
            } catch (SQLException e) {
                assertEquals("HY008", e.getSQLState());
            }
            // A count over a condition that is never true returns 0, which proves the connection
            // still works after the cancel.
            assertEquals(0, count(c, "INFORMATION_SCHEMA.TABLES WHERE 1 = 0"));
        }
    }

    @Test
    public void queryTimeoutEndsAStatement() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // A one-second timeout cuts the 10-second wait short. It is reported with SQLState
            // HYT00 rather than the HY008 of an explicit cancel.
            s.setQueryTimeout(1);
            try {
                s.execute("WAITFOR DELAY '00:00:10'");
                fail();
            } catch (SQLException e) {
                assertEquals("HYT00", e.getSQLState());
            }
            assertEquals(0, count(c, "INFORMATION_SCHEMA.TABLES WHERE 1 = 0"));
        }
    }

    @Test
    public void longDataAsStringsBytesStreamsAndLobs() throws Exception {
        // Both strings are 42000 characters (7 × 6000 and 6 × 7000). The image is 20000 bytes,
        // each i × 7 truncated to a byte, and hex becomes its 40000-character literal for the
        // INSERT.
        String text = "Grüße, ".repeat(6000), ntext = "Ωμέγα ".repeat(7000);
        byte[] image = new byte[20000];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 7);
        StringBuilder hex = new StringBuilder();
        for (byte b : image)
            hex.append(String.format("%02X", b));
        // Snapshot of the ptb_ files already in the temp directory, so the later checks fail only
        // on files this test leaves behind.
        List<String> before = List.of(spills());
        // Sets the long-data cache size to 1 so these long values are the ones the spill-file
        // checks below cover.
        try (Connection c = connect(";longDataCacheSize=1"); Statement s = c.createStatement()) {
            // H2 keeps TEXT and NTEXT as long VARCHAR, which the stand-in sends as NTEXT; a CLOB comes as TEXT
            s.execute("CREATE TABLE lobs (t CLOB, n NTEXT, i IMAGE)");
            s.execute("INSERT INTO lobs VALUES ('" + text + "', N'" + ntext + "', 0x" + hex + ")");
            try (ResultSet r = s.executeQuery("SELECT t, n, i FROM lobs")) {
                assertTrue(r.next());
                // The CLOB column t is reported as LONGVARCHAR, n is read as a Clob and i as a
                // stream. The second query reads the same columns through a Reader and a Blob.
                assertEquals(Types.LONGVARCHAR, r.getMetaData().getColumnType(1));
                assertEquals(text, r.getString(1));
                assertEquals(ntext, r.getClob(2).getSubString(1, ntext.length()));
                assertArrayEquals(image, r.getBinaryStream(3).readAllBytes());
            }
            try (ResultSet r = s.executeQuery("SELECT n, i FROM lobs")) {
                assertTrue(r.next());
                StringWriter w = new StringWriter();
                r.getCharacterStream(1).transferTo(w);
                assertEquals(ntext, w.toString());
                assertArrayEquals(image, r.getBlob(2).getBytes(1, image.length));
            }
            // A maximum field size of 10 cuts both the text and the binary value to length 10.
            s.setMaxFieldSize(10);
            try (ResultSet r = s.executeQuery("SELECT t, i FROM lobs")) {
                assertTrue(r.next());
                assertEquals(10, r.getClob(1).length());
                assertEquals(10, r.getBlob(2).length());
            }
            // no spill file outlives its result's columns, statement or connection
            Statement t = c.createStatement();
            // Two result sets of one statement are each opened and advanced before the statement
            // is closed. After the close, no new ptb_ file may remain.
            assertTrue(t.execute("SELECT n FROM lobs; SELECT i FROM lobs") && t.getResultSet().next() && t.getMoreResults() && t.getResultSet().next());
            t.close();
            assertTrue(before.containsAll(List.of(spills())));
            // This result stays open, so its spill data must go when the try closes the
            // connection, as the last check shows.
            assertTrue(c.createStatement().executeQuery("SELECT n FROM lobs").next());
        }
        assertTrue(before.containsAll(List.of(spills())));
    }

    private static String[] spills() {
        // Lists only the names in java.io.tmpdir that start with ptb_.
        return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("ptb_"));
    }

    @Test
    public void lobParametersPastTheVarcharLimits() throws SQLException {
        // 12000 characters and their 22000 UTF-8 bytes, which exceed the 4000-character NVARCHAR
        // and 8000-byte VARBINARY limits.
        String text = "Ωμέγα ".repeat(2000);
        byte[] image = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE plobs (k INT, n NTEXT, i IMAGE)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO plobs VALUES (?, ?, ?)")) {
                p.setInt(1, 1);
                // Row 1 goes in through streams with explicit lengths and row 2 through SerialClob
                // and SerialBlob. Both rows must read back identical.
                p.setCharacterStream(2, new StringReader(text), text.length());
                p.setBinaryStream(3, new ByteArrayInputStream(image), image.length);
                p.executeUpdate();
                p.setInt(1, 2);
                p.setClob(2, new SerialClob(text.toCharArray()));
                p.setBlob(3, new SerialBlob(image));
                p.executeUpdate();
            }
            try (ResultSet r = s.executeQuery("SELECT n, i FROM plobs ORDER BY k")) {
                for (int k = 0; k < 2; k++) {
                    assertTrue(r.next());
                    assertEquals(text, r.getString(1));
                    assertArrayEquals(image, r.getBytes(2));
                }
            }
        }
    }
}
