package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseExceptions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;

/**
 * Oracle NUMBER format: an exponent byte, then up to 20 base-100 digits, most significant first.
 * Positive: exponent 193 + e, digits d + 1, where e is the power of 100 of the first digit
 * (123 = 1 * 100^1 + 23 gives C2 02 18). Negative: exponent 62 - e, digits 101 - d, and a 102
 * terminator when fewer than 20 digits (-1 gives 3E 64 66). Zero is the single byte 80.
 */
public class OracleVNU {

    public static int convertBigDecimalToVNU(byte[] buffer, BigDecimal value) {
        // Both null and zero encode as the single byte 80.
        if (value == null || value.signum() == 0) {
            buffer[0] = (byte) 0x80;
            return 1;
        }
        boolean neg = value.signum() < 0;
        // The value is rounded to 38 significant digits, and trailing zeros are dropped so no 00
        // digits are emitted.
        value = value.abs().round(new MathContext(38, RoundingMode.HALF_UP)).stripTrailingZeros();
        String digits = value.unscaledValue().toString();
        int intDigits = digits.length() - value.scale();
        // digit pairs are aligned on the decimal point
        if ((intDigits & 1) != 0) {
            digits = "0" + digits;
            intDigits++;
        }
        if ((digits.length() & 1) != 0)
            digits += "0";
        int n = digits.length() / 2, exp = intDigits / 2 - 1;
        buffer[0] = (byte) (neg ? 62 - exp : 193 + exp);
        for (int i = 0; i < n; i++) {
            int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
            buffer[i + 1] = (byte) (neg ? 101 - d : d + 1);
        }
        // The buffer needs room for 22 bytes: exponent, 20 digits and the terminator.
        if (neg && n < 20)
            buffer[++n] = 102;
        return n + 1;
    }

    public static int convertLongToVNU(byte[] buffer, long value) {
        return convertBigDecimalToVNU(buffer, BigDecimal.valueOf(value));
    }

    public static BigDecimal convertVNUToBigDecimal(byte[] vnu, int offset, int length) {
        int e = vnu[offset] & 0xFF;
        // A one-byte value is zero.
        if (length < 2)
            return BigDecimal.ZERO;
        boolean neg = e < 0x80;
        // This undoes the sign transform: C2 gives 1, and 3E (negative) gives 0.
        int exp = (neg ? ~e & 0x7F : e & 0x7F) - 65;
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i < length; i++) {
            int b = vnu[offset + i] & 0xFF;
            if (neg && b == 102)
                break;
            int d = neg ? 101 - b : b - 1;
            digits.append((char) ('0' + d / 10)).append((char) ('0' + d % 10));
        }
        // The value is the digits times 100^(exp - n + 1). C2 02 18 has digits 0123, n = 2, exp =
        // 1, scale 0, which is 123.
        BigDecimal v = new BigDecimal(new BigInteger(digits.toString()), 2 * (digits.length() / 2 - 1 - exp)).stripTrailingZeros();
        // Whole numbers get scale 0, so 100 does not come back as 1E+2.
        if (v.scale() < 0)
            v = v.setScale(0);
        return neg ? v.negate() : v;
    }

    public static long convertVNUToLong(byte[] vnu, int length, BaseExceptions exceptions) throws SQLException {
        // longValue drops any fraction, and values outside the long range keep only their low 64
        // bits.
        return convertVNUToBigDecimal(vnu, 0, length).longValue();
    }

    public static String convertVNUToString(byte[] vnu, int offset, int length, int scale) {
        BigDecimal v = convertVNUToBigDecimal(vnu, offset, length);
        // A positive scale rounds half up; otherwise the decoded value is returned unchanged.
        return (scale > 0 ? v.setScale(scale, RoundingMode.HALF_UP) : v).toPlainString();
    }
}
