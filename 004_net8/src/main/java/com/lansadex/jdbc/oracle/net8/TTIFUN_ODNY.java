/*
 * Builds a describe request for either an open cursor id or a SQL text, and parses the server's
 * reply into one OracleColumn per described column. streamOut writes the request. streamIn reads a
 * column count and then, for each column, a fixed run of fields; some fields appear only when the
 * connection's server version number is high enough. The finished list is exposed through
 * getColumnDescriptions. Both constructors copy the connection's charset-match and
 * timestamp-with-time-zone settings when the packet is built, so later changes on the connection
 * do not reach an existing packet.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.oracle.OracleColumn;
import com.lansadex.jdbc.oracle.OracleImplConnection;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

public class TTIFUN_ODNY extends TTIFUNDataPacket {
    private static String footprint;
    private short cid;
    private String SQLToDescribe;
    private BaseColumns columnDescriptions;
    private int nrColumns;
    private boolean wireCSmatchesOracleCS = true;
    private boolean fetchTSWTZAsTS;
    private OracleImplConnection implConn;
    private boolean allowMaxFloat;

    /**
     * Describes an already open cursor. The SQL text is left empty, so streamOut sends the cursor
     * id with a false presence flag and a zero length.
     */
    public TTIFUN_ODNY(final short cid, final OracleImplConnection implConn) {
        this.fetchTSWTZAsTS = true;
        this.allowMaxFloat = true;
        this.TTCCode = 3;
        this.FUNCode = 98;
        this.wireCSmatchesOracleCS = implConn.wireCSmatchesOracleCS;
        this.implConn = implConn;
        this.cid = cid;
        this.SQLToDescribe = "";
        // -1 marks that no reply has been parsed yet.
        this.nrColumns = -1;
        this.fetchTSWTZAsTS = implConn.FetchTSWTZasTimestamp;
        this.allowMaxFloat = implConn.getAllowMaxFloat();
    }

    /**
     * Describes a SQL text rather than an open cursor, so the cursor id sent is 0.
     */
    public TTIFUN_ODNY(final String SQLToDescribe, final OracleImplConnection implConn) {
        this.fetchTSWTZAsTS = true;
        this.allowMaxFloat = true;
        this.TTCCode = 3;
        this.FUNCode = 98;
        this.wireCSmatchesOracleCS = implConn.wireCSmatchesOracleCS;
        this.implConn = implConn;
        this.cid = 0;
        this.SQLToDescribe = SQLToDescribe;
        this.nrColumns = -1;
        this.fetchTSWTZAsTS = implConn.FetchTSWTZasTimestamp;
        this.allowMaxFloat = implConn.getAllowMaxFloat();
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        final UtilTransliterator transliterator = oracleDataConsumer.getTransliterator();
        // The text is encoded once up front. Its byte count decides the presence flag, and it also
        // gives the declared length when the wire charset matches the server's.
        final byte[] encode = transliterator.encode(this.SQLToDescribe);
        oracleDataConsumer.writeByte((byte)7);
        oracleDataConsumer.writeB2(this.cid);
        oracleDataConsumer.writeBoolean(encode.length > 0);
        if (this.wireCSmatchesOracleCS) {
            oracleDataConsumer.writeB4(encode.length);
        }
        else {
            // Otherwise the character count is declared instead of the byte count. For example, a
            // 3-character text that encodes to 6 bytes is declared as 3, and its 6 bytes go out
            // through writeCLR below.
            oracleDataConsumer.writeB4(this.SQLToDescribe.length());
        }
        oracleDataConsumer.writeB4(2);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeByte((byte)1);
        if (this.wireCSmatchesOracleCS) {
            oracleDataConsumer.writeBytes(encode, 0, encode.length);
        }
        else if (encode.length > 0) {
            oracleDataConsumer.writeCLR(encode, 0, encode.length);
        }
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        this.columnDescriptions = new BaseColumns();
        this.nrColumns = oracleDataProvider.readB2();
        for (int i = 0; i < this.nrColumns; ++i) {
            int ociType = oracleDataProvider.readByte();
            // readByte yields a signed byte, so type codes above 127 arrive negative; adding 256
            // restores them, for example -75 becomes 181.
            if (ociType < 0) {
                ociType += 256;
            }
            oracleDataProvider.readByte();
            int precision = oracleDataProvider.readByte();
            short scale;
            // Only these four type codes carry a two-byte scale; every other type carries a single
            // byte, and reading the wrong width would misalign every later field.
            if (ociType == 2 || ociType == 180 || ociType == 181 || ociType == 231) {
                scale = oracleDataProvider.readB2();
            }
            else {
                scale = oracleDataProvider.readByte();
            }
            int length = oracleDataProvider.readB4();
            oracleDataProvider.readB4();
            oracleDataProvider.readB4();
            oracleDataProvider.readVCS();
            oracleDataProvider.readB2();
            short charSetId = oracleDataProvider.readB2();
            byte charSetForm = oracleDataProvider.readByte();
            // Servers with a version number of 900000000 or more send an extra four-byte field
            // here, which is skipped only to stay aligned.
            if (this.implConn.oracleServerVersion >= 900000000L) {
                oracleDataProvider.readB4();
            }
            final byte nullable = oracleDataProvider.readByte();
            oracleDataProvider.readByte();
            final byte[] nameBytes = oracleDataProvider.readVCS();
            UtilTransliterator transliterator = oracleDataProvider.getTransliterator();
            final String columnName = transliterator.decode(nameBytes, 0, nameBytes.length);
            final byte[] typeOwnerBytes = oracleDataProvider.readVCS();
            transliterator = oracleDataProvider.getTransliterator();
            final String typeOwner = transliterator.decode(typeOwnerBytes, 0, typeOwnerBytes.length);
            final byte[] typeNameBytes = oracleDataProvider.readVCS();
            transliterator = oracleDataProvider.getTransliterator();
            final String typeName = transliterator.decode(typeNameBytes, 0, typeNameBytes.length);
            // Type 109 is remapped to 2007 only when its owner is exactly SYS and its type name is
            // exactly XMLTYPE.
            if (ociType == 109 && typeOwner.compareTo("SYS") == 0 && typeName.compareTo("XMLTYPE") == 0) {
                ociType = 2007;
            }
            // TIMESTAMP WITH TIME ZONE is described as a character column when not fetched as a timestamp
            if (ociType == 181 && !this.fetchTSWTZAsTS) {
                ociType = 1;
                // Worked numbers: scale 6 gives 19 + 1 + 6 + 7 = 33 for both precision and length,
                // while scale 0 gives 26. The scale is then reset to 0.
                precision = 19 + ((scale > 0) ? 1 : 0) + scale + 7;
                length = precision;
                scale = 0;
            }
            UtilTransliterator columnTransliterator;
            // Only types 1, 96 and 112 with charset form 2 keep the server's charset id and use
            // the national transliterator. Every other column is forced to the connection's
            // current charset with form 1.
            if ((ociType == 1 || ociType == 96 || ociType == 112) && charSetForm == 2) {
                columnTransliterator = oracleDataProvider.transliteratorForNationalCharset;
            }
            else {
                charSetId = this.implConn.currentOraCharset;
                charSetForm = 1;
                columnTransliterator = oracleDataProvider.transliterator;
            }
            final OracleColumn oracleColumn = new OracleColumn(ociType, columnName, length, precision, length, scale, nullable, charSetId, charSetForm, this.implConn, columnTransliterator);
            this.columnDescriptions.add(oracleColumn);
            // From server version number 1000000000 on, another four-byte field trails each column
            // and is skipped.
            if (this.implConn.oracleServerVersion >= 1000000000L) {
                oracleDataProvider.readB4();
            }
        }
    }

    /**
     * Null until streamIn has run. After that it holds nrColumns entries in the order they were
     * received.
     */
    public BaseColumns getColumnDescriptions() {
        return this.columnDescriptions;
    }

    static {
        TTIFUN_ODNY.footprint = "$Revision:   3.10.1.0  $";
    }
}
