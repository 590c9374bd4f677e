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
     * Describes an already-open cursor by its cursor id; the SQL text is left empty, so no
     * statement bytes are sent.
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
        // -1 marks "not yet described" until streamIn reads the real column count.
        this.nrColumns = -1;
        this.fetchTSWTZAsTS = implConn.FetchTSWTZasTimestamp;
        this.allowMaxFloat = implConn.getAllowMaxFloat();
    }

    /**
     * Describes a SQL string rather than an open cursor; the cursor id is 0.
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
        final byte[] encode = transliterator.encode(this.SQLToDescribe);
        oracleDataConsumer.writeByte((byte)7);
        oracleDataConsumer.writeB2(this.cid);
        // The flag tells the server whether statement bytes follow; an empty SQL string sends
        // false.
        oracleDataConsumer.writeBoolean(encode.length > 0);
        // When the wire and server character sets differ, the length field counts characters, not
        // encoded bytes, and the bytes go out in chunked CLR form.
        if (this.wireCSmatchesOracleCS) {
            oracleDataConsumer.writeB4(encode.length);
        }
        else {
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
        // Each descriptor is read field by field in a fixed order, so every skipped read must stay
        // even if its value is unused.
        for (int i = 0; i < this.nrColumns; ++i) {
            int n = oracleDataProvider.readByte();
            // Bytes are signed in Java; this maps the type code into 0..255 so codes such as 180
            // and 231 compare correctly.
            if (n < 0) {
                n += 256;
            }
            oracleDataProvider.readByte();
            int precision = oracleDataProvider.readByte();
            short n6;
            // For these type codes the scale field is two bytes wide on the wire, for all others
            // it is one byte.
            if (n == 2 || n == 180 || n == 181 || n == 231) {
                n6 = (short)oracleDataProvider.readB2();
            }
            else {
                n6 = (short)oracleDataProvider.readByte();
            }
            int n5 = oracleDataProvider.readB4();
            oracleDataProvider.readB4();
            oracleDataProvider.readB4();
            oracleDataProvider.readVCS();
            oracleDataProvider.readB2();
            short n3 = (short)oracleDataProvider.readB2();
            byte byte1 = oracleDataProvider.readByte();
            // This extra four-byte field is present only from server version 900000000 onward;
            // reading it for older servers would misalign every later field.
            if (this.implConn.oracleServerVersion >= 900000000L) {
                oracleDataProvider.readB4();
            }
            final byte byte2 = oracleDataProvider.readByte();
            oracleDataProvider.readByte();
            final byte[] vcs = oracleDataProvider.readVCS();
            UtilTransliterator transliterator = oracleDataProvider.getTransliterator();
            final String decode = transliterator.decode(vcs, 0, vcs.length);
            final byte[] vcs2 = oracleDataProvider.readVCS();
            transliterator = oracleDataProvider.getTransliterator();
            final String decode2 = transliterator.decode(vcs2, 0, vcs2.length);
            final byte[] vcs3 = oracleDataProvider.readVCS();
            transliterator = oracleDataProvider.getTransliterator();
            final String decode3 = transliterator.decode(vcs3, 0, vcs3.length);
            // A column of type 109 whose owner is SYS and type name is XMLTYPE is reported as type
            // 2007.
            if (n == 109 && decode2.compareTo("SYS") == 0 && decode3.compareTo("XMLTYPE") == 0) {
                n = 2007;
            }
            // TIMESTAMP WITH TIME ZONE is described as a character column when not fetched as a timestamp
            if (n == 181 && !this.fetchTSWTZAsTS) {
                n = 1;
                // The width is the base 19 characters, plus 1 for the decimal point when there are
                // fractional digits, plus the digits, plus 7 for the zone. Example: scale 6 gives
                // 19+1+6+7 = 33.
                precision = 19 + ((n6 > 0) ? 1 : 0) + n6 + 7;
                n5 = precision;
                n6 = 0;
            }
            UtilTransliterator transliterator2;
            // Only character types flagged as national (form 2) keep the national charset; every
            // other column is forced to the connection charset with form 1.
            if ((n == 1 || n == 96 || n == 112) && byte1 == 2) {
                transliterator2 = oracleDataProvider.transliteratorForNationalCharset;
            }
            else {
                n3 = this.implConn.currentOraCharset;
                byte1 = 1;
                transliterator2 = oracleDataProvider.transliterator;
            }
            final OracleColumn oracleColumn = new OracleColumn(n, decode, n5, precision, n5, n6, byte2, n3, byte1, this.implConn, transliterator2);
            this.columnDescriptions.add(oracleColumn);
            // Servers from version 1000000000 append a trailing four-byte field to each
            // descriptor.
            if (this.implConn.oracleServerVersion >= 1000000000L) {
                oracleDataProvider.readB4();
            }
        }
    }

    /**
     * Null until streamIn has run.
     */
    public BaseColumns getColumnDescriptions() {
        return this.columnDescriptions;
    }

    static {
        TTIFUN_ODNY.footprint = "$Revision:   3.10.1.0  $";
    }
}
