/*
 * Requests the server's version and reads back its text form into RdbmsVersion and its numeric
 * form into RetVerNum. The constructor flag decides how the text is decoded. When the wire charset
 * matches the server's, it is read directly as a string; otherwise its bytes are read with readCLR
 * and decoded by the provider's transliterator.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

public class TTIFUN_OVERSION extends TTIFUNDataPacket {
    private static String footprint;
    public String RdbmsVersion;
    public int RetVerNum;
    private boolean wireCSmatchesOracleCS;

    public TTIFUN_OVERSION(final boolean wireCSmatchesOracleCS) {
        this.wireCSmatchesOracleCS = wireCSmatchesOracleCS;
        this.TTCCode = 3;
        this.FUNCode = 59;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeB2((short)256);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeByte((byte)1);
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        byte[] versionBytes = null;
        // The two-byte length comes before the text in both branches.
        final short versionLength = oracleDataProvider.readB2();
        if (this.wireCSmatchesOracleCS) {
            this.RdbmsVersion = oracleDataProvider.readString(versionLength);
        }
        else {
            final UtilTransliterator transliterator = oracleDataProvider.getTransliterator();
            versionBytes = oracleDataProvider.readCLR(versionLength);
            this.RdbmsVersion = transliterator.decode(versionBytes, 0, versionBytes.length);
        }
        this.RetVerNum = oracleDataProvider.readB4();
    }

    static {
        TTIFUN_OVERSION.footprint = "$Revision:   3.3.1.0  $";
    }
}
