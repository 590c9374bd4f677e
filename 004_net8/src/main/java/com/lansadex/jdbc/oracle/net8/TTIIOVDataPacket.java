/*
 * Parses a reply header holding flags, a column count, iteration counts and a buffer length, then
 * skips one byte per column. Nothing is sent.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

public class TTIIOVDataPacket extends TTIDataPacket {
    private static String footprint;
    public int Flags;
    public int NumColumns;
    public int Iterations;
    public int CurrIterations;
    public int BufferLen;

    public TTIIOVDataPacket() {
        this.TTCCode = 11;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        this.Flags = oracleDataProvider.readByte();
        this.NumColumns = oracleDataProvider.readB2();
        this.Iterations = oracleDataProvider.readB2();
        this.CurrIterations = oracleDataProvider.readB2();
        // A negative current-iteration value is raised by 256, so -1 becomes 255; zero and
        // positive values are kept.
        this.CurrIterations = (this.CurrIterations >= 0) ? this.CurrIterations : this.CurrIterations + 256;
        this.BufferLen = oracleDataProvider.readB2();
        for (int i = 0; i < this.NumColumns; ++i) {
            oracleDataProvider.readByte();
        }
    }

    static {
        TTIIOVDataPacket.footprint = "$Revision:   3.3.1.0  $";
    }
}
