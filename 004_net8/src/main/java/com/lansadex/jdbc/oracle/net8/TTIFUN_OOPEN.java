/*
 * Opens a cursor: streamOut sends two fixed bytes, and streamIn stores the returned two-byte
 * cursor id in cid. cid stays -1 until a reply has been read.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

public class TTIFUN_OOPEN extends TTIFUNDataPacket {
    private static String footprint;
    public short cid;

    public TTIFUN_OOPEN() {
        this.TTCCode = 3;
        this.FUNCode = 2;
        this.cid = -1;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeByte((byte)0);
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        this.cid = oracleDataProvider.readB2();
    }

    static {
        TTIFUN_OOPEN.footprint = "$Revision:   3.2.1.0  $";
    }
}
