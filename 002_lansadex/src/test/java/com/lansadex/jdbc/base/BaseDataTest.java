/*
 * Checks BaseData conversions from stored values to the JDBC getters, using a BaseExceptions whose
 * getException returns the message number as the error code so failures can be asserted by number.
 * The tests cover numeric narrowing and parsing, a string round trip for thirteen type codes,
 * mixing of dates and times, type pairs with no conversion, null values and stream access.
 * Throughout, a value that cannot be converted gives 6006, while a type pair with no conversion
 * gives 6005.
 */
package com.lansadex.jdbc.base;

import static org.junit.Assert.*;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import org.junit.Test;

public class BaseDataTest {

    // the message number comes back as the vendor code
    static final BaseExceptions EX;
    static {
        try {
            // The anonymous subclass overrides getException(int) so the message number becomes the
            // vendor code that fails compares.
            EX = new BaseExceptions("Base") {
                public SQLException getException(int code) {
                    return new SQLException("msg", "S1000", code);
                }
            };
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    interface Get {
        Object get(BaseData d) throws SQLException;
    }

    /**
     * Passes only if the getter throws with exactly this error code; a normal return reaches fail,
     * whose AssertionError is not caught here.
     */
    static void fails(int code, BaseData d, Get g) {
        try {
            g.get(d);
            fail("no exception");
        } catch (SQLException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Builds a BaseData of type code 10 holding a string, the form the conversion tests parse
     * from.
     */
    static BaseData s(String v) {
        return new BaseData(10, v);
    }

    @Test
    public void numbers() throws SQLException {
        // Strings are trimmed before parsing, decimals and doubles are truncated toward zero (12.9
        // gives 12, -3.7 gives -3), and true becomes 1.
        assertEquals(42, s(" 42 ").getInteger(EX));
        assertEquals(12L, new BaseData(8, new BigDecimal("12.9")).getLong(EX));
        assertEquals(-3, new BaseData(7, -3.7).getShort(EX));
        assertEquals(1, new BaseData(9, true).getByte(EX));
        assertEquals(new BigDecimal("0.1"), new BaseData(6, 0.1f).getBigDecimal(EX));
        assertEquals(2.5, s("2.5").getDouble(EX), 0);
        assertTrue(s("TRUE").getBoolean(EX));
        assertFalse(s("0").getBoolean(EX));
        assertTrue(new BaseData(4, 5).getBoolean(EX));
        // 70000 exceeds the short maximum 32767, 1e30 exceeds a long, and NaN has no integer
        // value, so each fails with 6006 instead of wrapping.
        fails(6006, new BaseData(4, 70000), d -> d.getShort(EX));
        fails(6006, s("1e30"), d -> d.getLong(EX));
        fails(6006, s("abc"), d -> d.getByte(EX));
        fails(6006, s("yes"), d -> d.getBoolean(EX));
        fails(6006, new BaseData(7, Double.NaN), d -> d.getInteger(EX));
    }

    // getString and back, as the scroll-insensitive cache stores every simple value
    @Test
    public void stringRoundTrip() throws SQLException {
        Object[] values = { (byte) -5, new byte[] { 0, -1, 16 }, (short) 300, 1 << 20, Long.MIN_VALUE, 1.25f,
            Math.PI, new BigDecimal("-1234.5600"), false, "x", Date.valueOf("2024-02-29"),
            Time.valueOf("23:59:58"), Timestamp.valueOf("2024-02-29 23:59:58.123456789") };
        Get[] back = { d -> d.getByte(EX), d -> d.getBytes(-1, EX), d -> d.getShort(EX), d -> d.getInteger(EX),
            d -> d.getLong(EX), d -> d.getFloat(EX), d -> d.getDouble(EX), d -> d.getBigDecimal(EX),
            d -> d.getBoolean(EX), d -> d.getString(-1, EX), d -> d.getDate(EX), d -> d.getTime(EX),
            d -> d.getTimestamp(EX) };
        for (int i = 0; i < values.length; i++) {
            // Each value is stored under type code i + 1, turned into a string, stored again as a
            // string and read back with the matching getter, and the result must equal the
            // original.
            Object v = back[i].get(s(new BaseData(i + 1, values[i]).getString(-1, EX)));
            if (v instanceof byte[])
                assertArrayEquals((byte[]) values[i], (byte[]) v);
            else
                assertEquals("type " + (i + 1), values[i], v);
        }
        // Each byte becomes two uppercase hex digits, so an odd-length hex string such as 0F1
        // cannot be decoded.
        assertEquals("00FF10", new BaseData(2, new byte[] { 0, -1, 16 }).getString(-1, EX));
        // A positive maximum length cuts the string, here to 3 characters.
        assertEquals("abc", s("abcdef").getString(3, EX));
        fails(6006, s("0F1"), d -> d.getBytes(-1, EX));
    }

    @Test
    public void dates() throws SQLException {
        // A timestamp splits into its date and its time of day, dropping the fraction, and a date
        // widens to midnight.
        BaseData ts = new BaseData(13, Timestamp.valueOf("2024-01-02 10:11:12.5"));
        assertEquals(Date.valueOf("2024-01-02"), ts.getDate(EX));
        assertEquals(Time.valueOf("10:11:12"), ts.getTime(EX));
        assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), new BaseData(11, Date.valueOf("2024-01-02")).getTimestamp(EX));
        assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), s("2024-01-02").getTimestamp(EX));
        assertEquals(Date.valueOf("2024-01-02"), s("2024-01-02 10:11:12").getDate(EX));
        // Month 13 makes the string unparsable (6006), while time to date and date to time have no
        // conversion at all (6005).
        fails(6006, s("2024-13-45"), d -> d.getDate(EX));
        fails(6005, new BaseData(12, Time.valueOf("10:11:12")), d -> d.getDate(EX));
        fails(6005, new BaseData(11, Date.valueOf("2024-01-02")), d -> d.getTime(EX));
    }

    @Test
    public void unsupportedAndNull() throws SQLException {
        fails(6005, new BaseData(11, Date.valueOf("2024-01-02")), d -> d.getInteger(EX));
        fails(6005, new BaseData(4, 1), d -> d.getBytes(-1, EX));
        fails(6005, new BaseData(4, 1), d -> d.getCharacterStreamReader(-1, null, EX));
        fails(6005, s("x"), d -> d.getBlob(null, EX));
        // A null keeps its type code and reads as 0, false or null depending on the getter.
        BaseData n = new BaseData();
        n.setNull(4);
        assertTrue(n.isNull());
        assertEquals(4, n.getType());
        assertEquals(0, n.getInteger(EX));
        assertNull(n.getString(-1, EX));
        assertNull(n.getTimestamp(EX));
        assertFalse(n.getBoolean(EX));
    }

    @Test
    public void streams() throws SQLException, java.io.IOException {
        // The length counts characters, so the accented letter counts once.
        BaseCharacterStreamWrapper r = (BaseCharacterStreamWrapper) s("héllo").getCharacterStreamReader(-1, null, EX);
        assertEquals(5, r.length());
        char[] c = new char[5];
        assertEquals(5, r.read(c, 0, 5));
        assertEquals("héllo", new String(c));
        assertArrayEquals(new byte[] { 1, 2 }, new BaseData(2, new byte[] { 1, 2 }).getBinaryStream(-1, null, EX).readAllBytes());
        Reader in = new java.io.StringReader("abc");
        // A Reader value under type code 18 is read fully into the string.
        assertEquals("abc", new BaseData(18, in).getString(-1, EX));
    }
}
