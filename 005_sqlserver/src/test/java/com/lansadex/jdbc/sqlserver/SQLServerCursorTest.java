/*
 * Checks that server cursors, scrolling and cursor updates over JDBC give the expected rows.
 * table() creates a table with ids 1 to 7 and values v1 to v7 on a new connection that the caller
 * closes. rows() turns a result into text such as "1v1 2v2 " and closes it, so tests compare whole
 * results as one string. All tests share one server started in start(), so each uses its own table
 * name.
 */
package com.lansadex.jdbc.sqlserver;

import static org.junit.Assert.*;

import com.lansadex.stubs.SQLServerStandIn;

import java.sql.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server cursors, scrollable and updatable result sets, and the client-side scrolling fallback, against the stand-in. */
public class SQLServerCursorTest {
    private static SQLServerStandIn server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        server = new SQLServerStandIn(0, "sa", "secret");
        url = "jdbc:lansadex:sqlserver://localhost:" + server.getPort() + ";databaseName=cur;user=sa;password=secret";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static Connection table(String name, String props) throws SQLException {
        Connection c = DriverManager.getConnection(url + props);
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE " + name + " (id INT PRIMARY KEY, v VARCHAR(10))");
            for (int i = 1; i <= 7; i++)
                s.execute("INSERT INTO " + name + " VALUES (" + i + ", 'v" + i + "')");
        }
        return c;
    }

    private static String rows(ResultSet r) throws SQLException {
        StringBuilder b = new StringBuilder();
        while (r.next())
            b.append(r.getInt(1)).append(r.getString(2)).append(' ');
        r.close();
        return b.toString();
    }

    @Test
    public void selectMethodCursorGivesTheRowsOfDirect() throws SQLException {
        // direct reads with default settings, and c reads through selectMethod=cursor. The fetch
        // sizes of 3 and 2 are below the 7 rows, so neither result fits in one fetch of that size.
        try (Connection direct = table("fw", ""); Connection c = DriverManager.getConnection(url + ";selectMethod=cursor")) {
            Statement s = c.createStatement();
            s.setFetchSize(3);
            String all = rows(direct.createStatement().executeQuery("SELECT * FROM fw ORDER BY id"));
            assertEquals("1v1 2v2 3v3 4v4 5v5 6v6 7v7 ", all);
            assertEquals(all, rows(s.executeQuery("SELECT * FROM fw ORDER BY id")));
            PreparedStatement p = c.prepareStatement("SELECT * FROM fw WHERE id > ? ORDER BY id");
            p.setFetchSize(2);
            p.setInt(1, 4);
            // id > 4 leaves rows 5, 6 and 7.
            assertEquals("5v5 6v6 7v7 ", rows(p.executeQuery()));
        }
    }

    @Test
    public void scrollableResultSetsNavigate() throws SQLException {
        try (Connection c = table("nav", "")) {
            // Both scrollable types must move the same way over the 7 rows.
            for (int type : new int[] { ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.TYPE_SCROLL_SENSITIVE }) {
                Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY);
                s.setFetchSize(2);
                ResultSet r = s.executeQuery("SELECT id FROM nav ORDER BY id");
                assertTrue(r.last());
                assertEquals(7, r.getInt(1));
                assertTrue(r.isLast());
                // absolute(3) then previous() lands on row 2, and relative(4) moves to row 6, one
                // short of the last row.
                assertTrue(r.absolute(3));
                assertEquals(3, r.getRow());
                assertTrue(r.previous());
                assertEquals(2, r.getInt(1));
                assertTrue(r.relative(4));
                assertEquals(6, r.getInt(1));
                assertFalse(r.isLast());
                // absolute(-7) counts from the end, so with 7 rows it lands on row 1. Moving 3
                // back from there, or 9 forward from the first row, leaves the rows, so the move
                // returns false and getRow() gives 0.
                assertTrue(r.absolute(-7));
                assertEquals(1, r.getInt(1));
                assertFalse(r.relative(-3));
                assertEquals(0, r.getRow());
                assertTrue(r.first());
                assertFalse(r.relative(9));
                assertEquals(0, r.getRow());
                r.close();
            }
        }
    }

    @Test
    public void updatableServerCursorChangesTheTable() throws SQLException {
        // other owns and fills the table and checks the final contents, while c asks for
        // server-side updatable cursors.
        try (Connection other = table("up", ""); Connection c = DriverManager.getConnection(url + ";useServerSideUpdatableCursors=true")) {
            Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            s.setFetchSize(2);
            ResultSet r = s.executeQuery("SELECT id, v FROM up");
            assertEquals(ResultSet.CONCUR_UPDATABLE, r.getConcurrency());
            assertTrue(r.absolute(3));
            r.updateString(2, "three");
            r.updateRow();
            assertEquals("three", r.getString(2));
            // Deleting id 5 and inserting id 8 through the cursor show up in the final listing: 5
            // is missing and 8 is at the end.
            assertTrue(r.absolute(5));
            r.deleteRow();
            r.moveToInsertRow();
            r.updateInt(1, 8);
            r.updateString(2, "eight");
            r.insertRow();
            r.moveToCurrentRow();
            assertTrue(r.absolute(6));
            // The change comes from the other connection, so the fetched row still holds v6 until
            // refreshRow() reads it again from the server.
            other.createStatement().execute("UPDATE up SET v = 'six' WHERE id = 6");
            assertEquals("v6", r.getString(2));
            r.refreshRow();
            assertEquals("six", r.getString(2));
            r.close();
            assertEquals("1v1 2v2 3three 4v4 6six 7v7 8eight ", rows(other.createStatement().executeQuery("SELECT * FROM up ORDER BY id")));
        }
    }

    @Test
    public void scrollingWithoutServerCursorsIsCachedClientSide() throws SQLException {
        try (Connection c = table("cs", "")) {
            // Without the server-cursor setting, the updatable request is downgraded. A warning
            // with SQLState 01000 is put on the connection, and the result keeps its scroll type
            // but is read-only, scrolling over rows held on the client.
            Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            SQLWarning w = c.getWarnings();
            assertNotNull(w);
            assertEquals("01000", w.getSQLState());
            ResultSet r = s.executeQuery("SELECT id, v FROM cs ORDER BY id");
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, r.getType());
            assertEquals(ResultSet.CONCUR_READ_ONLY, r.getConcurrency());
            assertTrue(r.last());
            assertEquals("v7", r.getString(2));
            assertTrue(r.absolute(2));
            assertTrue(r.previous());
            assertEquals(1, r.getInt(1));
            r.close();
        }
    }
}
