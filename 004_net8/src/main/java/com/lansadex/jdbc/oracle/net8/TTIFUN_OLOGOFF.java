/*
 * Logoff call with an empty body in both directions; only the TTC and function codes set in the
 * constructor identify it.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

public class TTIFUN_OLOGOFF extends TTIFUNDataPacket {
    private static String footprint;

    public TTIFUN_OLOGOFF() {
        this.TTCCode = 3;
        this.FUNCode = 9;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
    }

    static {
        TTIFUN_OLOGOFF.footprint = "$Revision:   3.1.2.0  $";
    }
}
