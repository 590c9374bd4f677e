/*
 * Registers one OracleDriver instance with BaseDriver when the class loads; running it as a
 * program prints the driver information, or the exception message on standard error.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseDriver;

/**
 * Oracle JDBC Driver
 */
public class OracleDriver extends BaseDriver {
    private static String footprint = "$Revision:   3.0.8.0  $";
    static {
        registerDriver(new OracleDriver());
    }

    // main: prints the driver information

    public static void main(String[] args) {
        try {
            dumpDriverInfo(new OracleDriver());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
