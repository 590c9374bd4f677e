/*
 * Handles the protocol negotiation exchange. streamOut always sends the last of the three client
 * version and string pairs. streamIn parses the server's version, a zero-terminated string, the
 * charset, flags and a length-prefixed block, and takes the national charset id from that block.
 * When the server version is 6 or higher, two further length-prefixed fields are read and
 * discarded.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

public class TTIPRODataPacket extends TTIDataPacket {
    private static String footprint;
    private byte[] proCliVerTTC7;
    private byte[] proCliStrTTC7;
    private byte[] proCliVerTTC8;
    private byte[] proCliStrTTC8;
    private byte[] proCliVerTTC9;
    private byte[] proCliStrTTC9;
    private int oracleVersion;
    public short originalReportedOraNCharset;
    public int proSrvVer;
    public String proSrvStr;
    public int srvCharSet;
    public int srvFlags;
    public int noCharSetElems;
    public byte[] charSetElems;

    public TTIPRODataPacket(final int oracleVersion) {
        this.proCliVerTTC7 = new byte[] { 4, 3, 2, 1, 0 };
        this.proCliStrTTC7 = new byte[] { 74, 97, 118, 97, 95, 84, 84, 67, 45, 55, 46, 48, 46, 48, 0 };
        this.proCliVerTTC8 = new byte[] { 5, 4, 3, 2, 1, 0 };
        this.proCliStrTTC8 = new byte[] { 74, 97, 118, 97, 95, 84, 84, 67, 45, 56, 46, 48, 46, 48, 0 };
        this.proCliVerTTC9 = new byte[] { 6, 5, 4, 3, 2, 1, 0 };
        this.proCliStrTTC9 = new byte[] { 74, 97, 118, 97, 95, 84, 84, 67, 45, 56, 46, 50, 46, 48, 0 };
        this.originalReportedOraNCharset = 0;
        this.oracleVersion = oracleVersion;
        this.TTCCode = 1;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        oracleDataConsumer.writeBytes(this.proCliVerTTC9, 0, this.proCliVerTTC9.length);
        oracleDataConsumer.writeBytes(this.proCliStrTTC9, 0, this.proCliStrTTC9.length);
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        // This server version decides, at the end, whether two more length-prefixed fields must be
        // consumed.
        this.proSrvVer = oracleDataProvider.readByte();
        oracleDataProvider.readByte();
        this.proSrvStr = this.readNullTerminatedString(oracleDataProvider);
        this.srvCharSet = oracleDataProvider.readInt16();
        this.srvFlags = oracleDataProvider.readByte();
        this.noCharSetElems = oracleDataProvider.readInt16();
        // Charset elements are skipped, one byte and one four-byte value each, so noCharSetElems
        // only records how many there were.
        for (int i = 0; i < this.noCharSetElems; ++i) {
            oracleDataProvider.readByte();
            oracleDataProvider.readInt32();
        }
        // The length is big-endian; for example, the bytes 0x01 and 0x20 give 288.
        final int blockLength = 256 * (oracleDataProvider.readByte() & 0xFF) + (oracleDataProvider.readByte() & 0xFF);
        // At least 100 bytes are allocated, so indexes 5 and 6 exist even for a short block, and
        // the buffer can be reused below.
        final byte[] block = new byte[Math.max(blockLength, 100)];
        oracleDataProvider.readBytes(block, 0, blockLength);
        // The position of the national charset id is worked out from two bytes in the block; it is
        // read only when both of its bytes lie inside the blockLength bytes received.
        final int ncharsetPos = block[5] + block[6] + 9;
        if (ncharsetPos >= 0 && ncharsetPos + 1 < blockLength) {
            // The two bytes form a big-endian value. For example, if block[5] is 2 and block[6] is
            // 3, the position is 14, and bytes 0x03 and 0xE8 there give 1000. Because block bytes
            // are signed, the sum can drop below zero, and the first check rejects that case.
            this.originalReportedOraNCharset = (short)(((block[ncharsetPos] & 0xFF) << 8) + (block[ncharsetPos + 1] & 0xFF));
        }
        // From server version 6, two more fields follow, each with a one-byte length. Their
        // contents are read into the block buffer and discarded.
        if (this.proSrvVer >= 6) {
            this.readIntoBuffer(oracleDataProvider, block, oracleDataProvider.readByte() & 0xFF);
            this.readIntoBuffer(oracleDataProvider, block, oracleDataProvider.readByte() & 0xFF);
        }
    }

    private void readIntoBuffer(final OracleDataProvider oracleDataProvider, final byte[] buffer, final int length) throws UtilException {
        // A buffer too small for length bytes is swapped for a fresh one, so the read always consumes
        // exactly length bytes.
        oracleDataProvider.readBytes((length > buffer.length) ? new byte[length] : buffer, 0, length);
    }

    /**
     * Reads bytes until a zero byte, turning each byte value directly into a char, so the result
     * holds only code points 1 to 255.
     */
    private String readNullTerminatedString(final OracleDataProvider oracleDataProvider) throws UtilException {
        final StringBuffer sb = new StringBuffer(40);
        short ch = (short)(oracleDataProvider.readByte() & 0xFF);
        while (ch != 0) {
            sb.append((char)ch);
            ch = (short)(oracleDataProvider.readByte() & 0xFF);
        }
        return sb.toString();
    }

    static {
        TTIPRODataPacket.footprint = "$Revision:   3.5.1.0  $";
    }
}
