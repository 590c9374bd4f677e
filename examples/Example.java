import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects through the driver named by the URL, creates a table, inserts two rows and prints them.
 * Usage: java -cp <driver jars> examples/Example.java <url>
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // DriverManager picks the driver from the URL in args[0].
    try (Connection c = DriverManager.getConnection(args[0]); Statement s = c.createStatement()) {
      s.execute("CREATE TABLE example_people (id INT, name VARCHAR(20))");
      try (PreparedStatement insert = c.prepareStatement("INSERT INTO example_people VALUES (?, ?)")) {
        String[] names = { "Ada", "Grace" };
        for (int i = 0; i < names.length; i++) {
          insert.setInt(1, i + 1);
          insert.setString(2, names[i]);
          System.out.println(insert.executeUpdate() + " row inserted");
        }
      }
      try (ResultSet rs = s.executeQuery("SELECT id, name FROM example_people ORDER BY id")) {
        while (rs.next())
          System.out.println(rs.getInt(1) + " " + rs.getString(2));
      }
      // Dropped at the end so the example can run again; if an earlier step throws, the table
      // stays and the next CREATE fails.
      s.execute("DROP TABLE example_people");
    }
  }
}
