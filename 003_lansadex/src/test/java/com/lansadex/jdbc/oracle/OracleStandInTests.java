/*
 * Starts one server per test class, with SID ORCL, user scott and password tiger, and builds the
 * base URL from the port it reports. The server is closed after the class, and connect appends
 * options to that URL.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.stubs.OracleStandIn;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts an Oracle stand-in for the test class and connects to it through DriverManager. */
public abstract class OracleStandInTests {
    static OracleStandIn server;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        server = new OracleStandIn(0, "ORCL", "scott", "tiger");
        url = "jdbc:lansadex:oracle://localhost:" + server.getPort() + ";SID=ORCL;user=scott;password=tiger";
        // Loading the driver class lets DriverManager find it for these URLs.
        Class.forName("com.lansadex.jdbc.oracle.OracleDriver");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static Connection connect(String options) throws SQLException {
        return DriverManager.getConnection(url + options);
    }
}
