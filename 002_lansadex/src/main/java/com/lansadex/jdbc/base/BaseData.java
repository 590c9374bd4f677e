/*
 * Holds one value with an integer type code and converts it on request to the Java types that JDBC
 * getters return. Constructors and setters only record the code and the object. Each getter then
 * returns the stored object, converts numbers through BigDecimal, parses strings in JDBC escape
 * forms, or reads a stream, reader or lob whole. Null data makes most getters return null, zero or
 * false, and conversion failures come from the supplied BaseExceptions as 6005 or 6006.
 */
package com.lansadex.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

/**
 * A typed value of a column or parameter and its conversions. Type codes: 0 unset, 1 byte,
 * 2 byte[], 3 short, 4 int, 5 long, 6 float, 7 double, 8 BigDecimal, 9 boolean, 10 String,
 * 11 Date, 12 Time, 13 Timestamp, 14 ascii and 15 binary InputStream, 18 Reader,
 * 19 blob and 20 clob (BaseImplBlob/Clob or java.sql.Blob/Clob), 21 BigDecimal.
 * A null value keeps its type. Errors: 6005 unsupported conversion, 6006 value not convertible.
 */
public class BaseData {

    /**
     * Indexed by type code. The null slots are codes 16 and 17, which none of the typed setters
     * use; codes 8 and 21 share BigDecimal, and 14 and 15 share InputStream.
     */
    private static final Class[] CLASSES = { Object.class, Byte.class, byte[].class, Short.class, Integer.class,
        Long.class, Float.class, Double.class, BigDecimal.class, Boolean.class, String.class, Date.class,
        Time.class, Timestamp.class, InputStream.class, InputStream.class, null, null, Reader.class, Blob.class,
        Clob.class, BigDecimal.class };
    // types getCharacterStreamReader accepts
    private static final int CHARS = 1 << 2 | 1 << 10 | 1 << 14 | 1 << 15 | 1 << 18 | 1 << 20;
    /**
     * Upper-case digits for hex(); unhex reads them back and also accepts lower case.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The code recorded by the last setData; it is kept when data is null, so the declared type
     * survives a null value.
     */
    private int type;
    /**
     * The value itself, stored by reference; getters that read a stream or reader consume it.
     */
    private Object data;

    public BaseData() {
    }

    /** The connection is not needed by the value. */
    public BaseData(BaseConnection connection) {
    }

    /** Typed by the value's class. */
    public BaseData(Object value) {
        // Falls back to 10 (String) when nothing matches, including a null value, because
        // isInstance(null) is false.
        int t = 10;
        // Scanning downward lets the lowest matching index win: a BigDecimal ends as 8 rather than
        // 21, an InputStream as 14 rather than 15, and an Integer as 4.
        for (int i = CLASSES.length - 1; i > 0; i--)
            if (CLASSES[i] != null && CLASSES[i].isInstance(value))
                t = i;
        setData(t, value);
    }

    public BaseData(int type, Object value) {
        setData(type, value);
    }

    /** The BaseData type of getObject for a java.sql.Types value. */
    public static int mapJDBCTypeToJavaObjectType(int jdbcType) {
        // TINYINT and SMALLINT also map to 4, so getObject yields Integer for them; unlisted types
        // such as CHAR fall to 10.
        switch (jdbcType) {
            case Types.BIT: case Types.BOOLEAN: return 9;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return 4;
            case Types.BIGINT: return 5;
            case Types.REAL: return 6;
            case Types.FLOAT: case Types.DOUBLE: return 7;
            case Types.NUMERIC: case Types.DECIMAL: return 8;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return 2;
            case Types.DATE: return 11;
            case Types.TIME: return 12;
            case Types.TIMESTAMP: return 13;
            case Types.BLOB: return 19;
            case Types.CLOB: return 20;
            default: return 10;
        }
    }

    public static String mapJDBCTypeToJavaObjectTypeName(int jdbcType) {
        // Every code the mapping returns has a non-null CLASSES entry, giving for example
        // java.lang.Integer for Types.INTEGER and java.lang.String for the default.
        return CLASSES[mapJDBCTypeToJavaObjectType(jdbcType)].getName();
    }

    /** {BaseData type, default precision, default scale}, -1 when unknown. */
    public static int[] getInfoForSQLType(int sqlType) {
        // Scale starts at 0 for exact types, while floating and unlisted types set it to -1.
        // Example: Types.TIMESTAMP gives {13, 29, 9} and Types.DECIMAL gives {8, -1, -1}.
        int p = -1, s = 0;
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: p = 1; break;
            case Types.TINYINT: p = 3; break;
            case Types.SMALLINT: p = 5; break;
            case Types.INTEGER: p = 10; break;
            case Types.BIGINT: p = 19; break;
            case Types.REAL: p = 7; s = -1; break;
            case Types.FLOAT: case Types.DOUBLE: p = 15; s = -1; break;
            case Types.DATE: p = 10; break;
            case Types.TIME: p = 8; break;
            case Types.TIMESTAMP: p = 29; s = 9; break;
            default: s = -1;
        }
        return new int[] { mapJDBCTypeToJavaObjectType(sqlType), p, s };
    }

    public int getType() {
        return type;
    }

    public boolean isNull() {
        return data == null;
    }

    public Object getObject() {
        return data;
    }

    /**
     * Copies the type and the reference, so both instances share one object, for example a stream
     * that either one may consume.
     */
    public void populate(BaseData other) {
        setData(other.type, other.data);
    }

    public void setData(int type, Object value) {
        this.type = type;
        this.data = value;
    }

    public void setNull(int type) { setData(type, null); }
    public void setByte(byte v) { setData(1, v); }
    public void setBytes(byte[] v) { setData(2, v); }
    public void setShort(short v) { setData(3, v); }
    public void setInteger(int v) { setData(4, v); }
    public void setLong(long v) { setData(5, v); }
    public void setFloat(float v) { setData(6, v); }
    public void setDouble(double v) { setData(7, v); }
    public void setBigDecimal(BigDecimal v) { setData(8, v); }
    public void setBoolean(boolean v) { setData(9, v); }
    public void setString(String v) { setData(10, v); }
    public void setDate(Date v) { setData(11, v); }
    public void setTime(Time v) { setData(12, v); }
    public void setTimestamp(Timestamp v) { setData(13, v); }
    public void setBlob(BaseImplBlob v) { setData(19, v); }
    public void setClob(BaseImplClob v) { setData(20, v); }

    /**
     * Narrows with intValue and no range check; a null value gives 0.
     */
    public int getIntegerNoConvert() { return data == null ? 0 : ((Number) data).intValue(); }
    public String getStringNoConvert() { return (String) data; }
    public BigDecimal getBigDecimalNoConvert() { return (BigDecimal) data; }

    protected void unsupportedConversion(BaseExceptions exceptions) throws SQLException {
        throw exceptions.getException(6005);
    }

    private SQLException badValue(BaseExceptions exceptions) {
        return exceptions.getException(6006);
    }

    /** The value as a number (non-null values of types 1, 3-10, 21). */
    private BigDecimal number(BaseExceptions exceptions) throws SQLException {
        // Callers check data for null first, because every branch below dereferences it.
        switch (type) {
            case 8: case 21: return (BigDecimal) data;
            case 9: return (Boolean) data ? BigDecimal.ONE : BigDecimal.ZERO;
            case 1: case 3: case 4: case 5: case 6: case 7: case 10:
                try {
                    // Going through toString lets one path handle bytes, shorts, floats, doubles
                    // and strings; a double such as 1.5E10 prints in exponent form, which
                    // BigDecimal also parses.
                    return new BigDecimal(data.toString().trim());
                } catch (NumberFormatException e) { // also NaN and infinity
                    throw badValue(exceptions);
                }
        }
        // Codes 0, 2 and 11 to 20 reach this line and get 6005.
        unsupportedConversion(exceptions);
        return null;
    }

    /** Integral value truncated toward zero, 6006 outside min..max. */
    private long integral(long min, long max, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return 0;
        long v;
        // Integer boxes skip BigDecimal and give their exact long value.
        if (data instanceof Long || data instanceof Integer || data instanceof Short || data instanceof Byte)
            v = ((Number) data).longValue();
        else {
            // RoundingMode.DOWN truncates toward zero: "-3.9" gives -3 and 2.7 gives 2.
            BigDecimal d = number(exceptions).setScale(0, RoundingMode.DOWN);
            // A magnitude past 63 bits would wrap in longValue, so it is rejected before the range
            // check.
            if (d.unscaledValue().bitLength() > 63)
                throw badValue(exceptions);
            v = d.longValue();
        }
        // Example: getByte on 300 gives 6006, since its range is -128..127.
        if (v < min || v > max)
            throw badValue(exceptions);
        return v;
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException {
        return (byte) integral(Byte.MIN_VALUE, Byte.MAX_VALUE, exceptions);
    }

    public short getShort(BaseExceptions exceptions) throws SQLException {
        return (short) integral(Short.MIN_VALUE, Short.MAX_VALUE, exceptions);
    }

    public int getInteger(BaseExceptions exceptions) throws SQLException {
        return (int) integral(Integer.MIN_VALUE, Integer.MAX_VALUE, exceptions);
    }

    public long getLong(BaseExceptions exceptions) throws SQLException {
        return integral(Long.MIN_VALUE, Long.MAX_VALUE, exceptions);
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return 0;
        // Strings go through Double.parseDouble, which, unlike number(), also accepts "NaN" and
        // "Infinity".
        if (type == 10) {
            try {
                return Double.parseDouble(((String) data).trim());
            } catch (NumberFormatException e) {
                throw badValue(exceptions);
            }
        }
        // Booleans and non-numeric codes go through number(), so true gives 1.0 and a Date gives
        // 6005.
        return data instanceof Number ? ((Number) data).doubleValue() : number(exceptions).doubleValue();
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return 0;
        // Same order of cases as getDouble, with float parsing and float narrowing.
        if (type == 10) {
            try {
                return Float.parseFloat(((String) data).trim());
            } catch (NumberFormatException e) {
                throw badValue(exceptions);
            }
        }
        return data instanceof Number ? ((Number) data).floatValue() : number(exceptions).floatValue();
    }

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        // For codes 8 and 21 this returns the stored BigDecimal itself, with its scale unchanged.
        return data == null ? null : number(exceptions);
    }

    /** Strings "true"/"false" in any case, otherwise numbers: non-zero is true. */
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return false;
        if (type == 9)
            return (Boolean) data;
        if (type == 10) {
            String s = ((String) data).trim();
            // Only the words true and false are decided here. "yes" falls to number() and fails
            // with 6006, while " 0 " is numeric zero and gives false.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
                return s.equalsIgnoreCase("true");
        }
        return number(exceptions).signum() != 0;
    }

    /** Bytes as upper-case hex, streams, readers and clobs read whole; maxLength > 0 truncates. */
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return null;
        String s;
        try {
            switch (type) {
                // Two upper-case digits per byte, the form that getBytes reads back from a string.
                case 2: s = hex((byte[]) data); break;
                case 8: case 21: s = ((BigDecimal) data).toPlainString(); break;
                // ISO-8859-1 maps each byte to one char, so the length is preserved; the stream is
                // read to its end and cannot be read again.
                case 14: s = new String(((InputStream) data).readAllBytes(), StandardCharsets.ISO_8859_1); break;
                case 15: s = hex(((InputStream) data).readAllBytes()); break;
                case 18: {
                    StringWriter w = new StringWriter();
                    ((Reader) data).transferTo(w);
                    s = w.toString();
                    break;
                }
                case 19: unsupportedConversion(exceptions); // throws
                case 20: {
                    Clob c = getClob(null, exceptions);
                    // Clob positions start at 1, so this takes the whole clob, with its length
                    // cast to int.
                    s = c.getSubString(1, (int) c.length());
                    break;
                }
                // Dates, times and timestamps print in the JDBC escape forms that parse() reads
                // back.
                default: s = data.toString();
            }
        } catch (IOException e) {
            throw exceptions.getException(e);
        }
        // Example: "abcdef" with maxLength 3 gives "abc"; a maxLength of 0 or less keeps the whole
        // string.
        return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** Strings are read as hex (the form getString gives bytes). */
    public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return null;
        byte[] b = null;
        try {
            switch (type) {
                case 2: b = (byte[]) data; break;
                // Example: "0aff" decodes to the two bytes 0x0A and 0xFF.
                case 10: b = unhex((String) data, exceptions); break;
                case 14: case 15: b = ((InputStream) data).readAllBytes(); break;
                case 19: {
                    Blob blob = getBlob(null, exceptions);
                    b = blob.getBytes(1, (int) blob.length());
                    break;
                }
                default: unsupportedConversion(exceptions);
            }
        } catch (IOException e) {
            throw exceptions.getException(e);
        }
        // Arrays.copyOf keeps the first maxLength bytes; for code 2 with no cut, the stored array
        // itself is returned.
        return maxLength > 0 && b.length > maxLength ? Arrays.copyOf(b, maxLength) : b;
    }

    public Date getDate(BaseExceptions exceptions) throws SQLException {
        // A null value is returned as null whatever its type.
        if (data == null || type == 11)
            return (Date) data;
        if (type == 12)
            unsupportedConversion(exceptions);
        // Timestamps and strings go through getTimestamp, and only the local date part is kept.
        return Date.valueOf(getTimestamp(exceptions).toLocalDateTime().toLocalDate());
    }

    public Time getTime(BaseExceptions exceptions) throws SQLException {
        if (data == null || type == 12)
            return (Time) data;
        if (type == 11)
            unsupportedConversion(exceptions);
        // Strings of at most 8 characters, the hh:mm:ss form, parse as a time; longer strings give
        // the time of day of a full timestamp.
        if (type == 10 && ((String) data).trim().length() <= 8)
            return (Time) parse(12, exceptions);
        return Time.valueOf(getTimestamp(exceptions).toLocalDateTime().toLocalTime());
    }

    /** Dates at midnight, times on 1970-01-01. */
    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        if (data == null || type == 13)
            return (Timestamp) data;
        // Both types extend java.util.Date, so getTime carries the millisecond instant over
        // unchanged.
        if (type == 11 || type == 12)
            return new Timestamp(((java.util.Date) data).getTime());
        if (type != 10)
            unsupportedConversion(exceptions);
        // A trimmed string of at most 10 characters is taken as yyyy-mm-dd; a longer one must be a
        // full timestamp.
        return (Timestamp) parse(((String) data).trim().length() <= 10 ? 11 : 13, exceptions);
    }

    // JDBC escape forms: yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss[.f...]
    private Object parse(int as, BaseExceptions exceptions) throws SQLException {
        String s = ((String) data).trim();
        try {
            // The valueOf methods throw IllegalArgumentException on a malformed string, and that
            // becomes 6006.
            return as == 12 ? Time.valueOf(s) : as == 11 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw badValue(exceptions);
        }
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return null;
        // Stored streams are handed out as they are, without the maxLength cut, and reading them
        // consumes the stored value.
        if (type == 14 || type == 15)
            return (InputStream) data;
        if (type == 19)
            return getBlob(connection, exceptions).getBinaryStream();
        // Other codes go through getBytes, which applies maxLength and raises its own conversion
        // errors.
        return new ByteArrayInputStream(getBytes(maxLength, exceptions));
    }

    /** A BaseCharacterStreamWrapper, so the length is known. */
    public Object getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        // A stored wrapper is returned unchanged.
        if (data == null || data instanceof BaseCharacterStreamWrapper)
            return data;
        // Bit test on CHARS: code 10 sets bit 1024 and passes; code 4 sets bit 16, which is not in
        // the mask, and gets 6005.
        if ((CHARS & 1 << type) == 0)
            unsupportedConversion(exceptions);
        String s = getString(maxLength, exceptions);
        // The string's length goes into the wrapper, so callers know the stream length without
        // reading it.
        return new BaseCharacterStreamWrapper(new StringReader(s), s.length());
    }

    public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data != null && type != 19)
            unsupportedConversion(exceptions);
        // A driver BaseImplBlob is wrapped in a new BaseBlob on each call; a java.sql.Blob is
        // returned directly.
        return data == null || data instanceof Blob ? (Blob) data : new BaseBlob((BaseImplBlob) data);
    }

    public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data != null && type != 20)
            unsupportedConversion(exceptions);
        // Same rule as getBlob: code 20 only, with BaseImplClob wrapped in a new BaseClob.
        return data == null || data instanceof Clob ? (Clob) data : new BaseClob((BaseImplClob) data);
    }

    private static String hex(byte[] b) {
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The & 15 after >> 4 discards sign extension: byte -1 gives index 15 twice, so "FF".
            c[2 * i] = HEX[b[i] >> 4 & 15];
            c[2 * i + 1] = HEX[b[i] & 15];
        }
        return new String(c);
    }

    private byte[] unhex(String s, BaseExceptions exceptions) throws SQLException {
        byte[] b = new byte[s.length() / 2];
        if (s.length() % 2 != 0)
            throw badValue(exceptions);
        for (int i = 0; i < b.length; i++) {
            // Character.digit returns -1 for anything that is not a hex digit in either case, and
            // the next check turns that into 6006.
            int h = Character.digit(s.charAt(2 * i), 16), l = Character.digit(s.charAt(2 * i + 1), 16);
            if (h < 0 || l < 0)
                throw badValue(exceptions);
            b[i] = (byte) (h << 4 | l);
        }
        return b;
    }
}
