/*
 * Sends a fixed request body made of constant bytes and four-byte values, with no caller input at
 * all. The reply is a two-byte count followed by that many four-byte values, and all of them are
 * skipped, so nothing from the reply is kept.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

public class TTIFUN_ORPC extends TTIFUNDataPacket {
    private static String footprint;

    public TTIFUN_ORPC() {
        this.TTCCode = 3;
        this.FUNCode = 67;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        oracleDataConsumer.writeB4(0);
        oracleDataConsumer.writeB4(3);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeB4(3);
        oracleDataConsumer.writeByte((byte)0);
        oracleDataConsumer.writeB4(0);
        oracleDataConsumer.writeByte((byte)0);
        oracleDataConsumer.writeB4(0);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeB4(3);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeByte((byte)0);
        oracleDataConsumer.writeB4(0);
        oracleDataConsumer.writeByte((byte)0);
        oracleDataConsumer.writeByte((byte)0);
        oracleDataConsumer.writeB4(0);
        oracleDataConsumer.writeByte((byte)0);
        oracleDataConsumer.writeB4(7);
        oracleDataConsumer.writeB4(0);
        oracleDataConsumer.writeB4(0);
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        // A count of zero or less reads nothing further; for example, a count of 3 consumes three
        // four-byte values.
        final int count = oracleDataProvider.readB2();
        for (int i = 0; i < count; ++i) {
            oracleDataProvider.readB4();
        }
    }

    static {
        TTIFUN_ORPC.footprint = "$Revision:   1.1.1.0  $";
    }
}
