/*
 * Rollback call with an empty body in both directions; only the TTC and function codes set in the
 * constructor identify it.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

public class TTIFUN_OROLLBACK extends TTIFUNDataPacket {
    private static String footprint;

    public TTIFUN_OROLLBACK() {
        this.TTCCode = 3;
        this.FUNCode = 15;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
    }

    static {
        TTIFUN_OROLLBACK.footprint = "$Revision:   3.1.2.0  $";
    }
}
