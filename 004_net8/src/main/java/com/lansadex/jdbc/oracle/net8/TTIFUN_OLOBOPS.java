/*
 * Encodes one large-object operation, selected by lobops from the LOB_ constants, and reads back
 * the locators, charset, amount, null flag and extra int values. Callers fill the public fields
 * between construction and streamOut. streamIn then reads exactly the optional parts streamOut
 * announced, so the fields must not change in between. The connection's server version number
 * picks one of two layouts: from 1000000000 on, the offsets and the amount flag move after the
 * header, and the amount comes back as an eight-byte value.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.jdbc.oracle.OracleImplConnection;
import com.lansadex.util.UtilException;

public class TTIFUN_OLOBOPS extends TTIFUNDataPacket {
    private static String footprint;
    public static final int LOB_GETLEN = 1;
    public static final int LOB_READ = 2;
    public static final int LOB_TRIM = 32;
    public static final int LOB_WRITE = 64;
    public static final int LOB_OPEN = 256;
    public static final int LOB_TMPCREATE = 272;
    public static final int LOB_TMPFREE = 273;
    public static final int LOB_CLOSE = 512;
    public static final int LOB_GETCHUNKSIZE = 16384;
    public static final int LOB_BFILEEXISTS = 32768;
    /**
     * Each locator is sent in full and then overwritten in place by the reply, so its length must
     * match what comes back.
     */
    public byte[] SourceLobLocator;
    public byte[] DestinationLobLocator;
    public int SourceOffset;
    public int DestinationOffset;
    public int DestinationLength;
    public boolean brequestCharset;
    public boolean brequestLobamt;
    public boolean brequestIfnull;
    public int lobops;
    public boolean lobscnl;
    /**
     * A nonzero value is sent and then replaced by the charset the reply carries; zero means no
     * charset is exchanged.
     */
    public short CharSet;
    public int LobAmt;
    /**
     * When non-null, each element is sent and then overwritten by the reply's value at the same
     * index.
     */
    public int[] lobscnldata;
    public short isNull;
    private OracleImplConnection implConn;

    public TTIFUN_OLOBOPS(final int lobops, final OracleImplConnection implConn) {
        this.SourceLobLocator = null;
        this.DestinationLobLocator = null;
        this.SourceOffset = 0;
        this.DestinationOffset = 0;
        this.DestinationLength = 0;
        this.brequestLobamt = true;
        this.brequestIfnull = false;
        this.isNull = 0;
        this.TTCCode = 3;
        this.FUNCode = 96;
        this.lobops = lobops;
        this.CharSet = 0;
        this.LobAmt = 0;
        this.lobscnldata = null;
        // A read starts at source offset 1 unless the caller changes it; every other operation
        // starts at 0.
        if (this.lobops == 2) {
            this.SourceOffset = 1;
        }
        this.implConn = implConn;
    }

    public TTIFUN_OLOBOPS(final int lobops, final byte[] lobLocator, final OracleImplConnection implConn) {
        this(lobops, implConn);
        this.SourceLobLocator = lobLocator;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        // Each optional part is announced here by a presence byte and a length, and its data
        // follows later in the same order. A null locator sends two zero bytes instead.
        if (this.SourceLobLocator != null) {
            oracleDataConsumer.writeBoolean(this.SourceLobLocator.length > 0);
            oracleDataConsumer.writeB4(this.SourceLobLocator.length);
        }
        else {
            oracleDataConsumer.writeByte((byte)0);
            oracleDataConsumer.writeByte((byte)0);
        }
        if (this.DestinationLobLocator != null) {
            oracleDataConsumer.writeBoolean(this.DestinationLobLocator.length > 0);
            oracleDataConsumer.writeB4(this.DestinationLobLocator.length);
        }
        else if (this.DestinationLength != 0) {
            oracleDataConsumer.writeByte((byte)0);
            oracleDataConsumer.writeB4(this.DestinationLength);
        }
        else {
            oracleDataConsumer.writeByte((byte)0);
            oracleDataConsumer.writeByte((byte)0);
        }
        // Servers at version number 1000000000 or more get two zero bytes here and receive the
        // offsets after the header instead.
        if (this.implConn.oracleServerVersion >= 1000000000L) {
            oracleDataConsumer.writeByte((byte)0);
            oracleDataConsumer.writeByte((byte)0);
        }
        else {
            oracleDataConsumer.writeB4(this.SourceOffset);
            oracleDataConsumer.writeB4(this.DestinationOffset);
        }
        oracleDataConsumer.writeBoolean(this.CharSet != 0);
        // The amount flag sits here only for older servers; newer servers get it after the
        // offsets.
        if (this.brequestLobamt && this.implConn.oracleServerVersion < 1000000000L) {
            oracleDataConsumer.writeByte((byte)1);
        }
        else {
            oracleDataConsumer.writeByte((byte)0);
        }
        oracleDataConsumer.writeBoolean(this.brequestIfnull);
        oracleDataConsumer.writeB4(this.lobops);
        if (this.lobscnldata != null) {
            oracleDataConsumer.writeBoolean(this.lobscnldata.length > 0);
            oracleDataConsumer.writeB4(this.lobscnldata.length);
        }
        else {
            oracleDataConsumer.writeByte((byte)0);
            oracleDataConsumer.writeByte((byte)0);
        }
        if (this.implConn.oracleServerVersion >= 1000000000L) {
            oracleDataConsumer.writeB4(this.SourceOffset);
            oracleDataConsumer.writeB4(this.DestinationOffset);
            oracleDataConsumer.writeBoolean(this.brequestLobamt);
        }
        if (this.SourceLobLocator != null) {
            oracleDataConsumer.writeBytes(this.SourceLobLocator, 0, this.SourceLobLocator.length);
        }
        if (this.DestinationLobLocator != null) {
            oracleDataConsumer.writeBytes(this.DestinationLobLocator, 0, this.DestinationLobLocator.length);
        }
        if (this.CharSet != 0) {
            oracleDataConsumer.writeB2(this.CharSet);
        }
        // LobAmt goes before lobscnldata for older servers and after it for newer ones, matching
        // where its flag was written.
        if (this.brequestLobamt && this.implConn.oracleServerVersion < 1000000000L) {
            oracleDataConsumer.writeB4(this.LobAmt);
        }
        if (this.lobscnldata != null) {
            for (int i = 0; i < this.lobscnldata.length; ++i) {
                oracleDataConsumer.writeB4(this.lobscnldata[i]);
            }
        }
        if (this.brequestLobamt && this.implConn.oracleServerVersion >= 1000000000L) {
            oracleDataConsumer.writeB4(this.LobAmt);
        }
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        if (this.SourceLobLocator != null) {
            oracleDataProvider.readBytes(this.SourceLobLocator, 0, this.SourceLobLocator.length);
        }
        if (this.DestinationLobLocator != null) {
            oracleDataProvider.readBytes(this.DestinationLobLocator, 0, this.DestinationLobLocator.length);
        }
        if (this.CharSet != 0) {
            this.CharSet = oracleDataProvider.readB2();
        }
        // On newer servers the eight-byte amount is cast to int, which keeps only its low 32 bits.
        if (this.brequestLobamt) {
            if (this.implConn.oracleServerVersion >= 1000000000L) {
                this.LobAmt = (int)oracleDataProvider.readSB8();
            }
            else {
                this.LobAmt = oracleDataProvider.readB4();
            }
        }
        // isNull is read only when brequestIfnull was set, and the constructor leaves it false.
        if (this.brequestIfnull) {
            this.isNull = oracleDataProvider.readB2();
        }
        if (this.lobscnldata != null) {
            for (int i = 0; i < this.lobscnldata.length; ++i) {
                this.lobscnldata[i] = oracleDataProvider.readB4();
            }
        }
    }

    static {
        TTIFUN_OLOBOPS.footprint = "$Revision:   1.5.1.0  $";
    }
}
