package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseParameter;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.util.UtilException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * One RPC parameter as MS-TDS 7.1 lays it out, typed by its BaseData type. It is sent unnamed:
 * TDSRPCRequest matches returned values to output parameters by their order.
 */
public class TDSRPCParameter
{
    /**
     * Day 0 of DATETIME values.
     */
    private static final LocalDate BASE_DATE = LocalDate.of(1900, 1, 1);

    /** The value sent; an output parameter receives its returned value here. */
    public BaseData data;
    public boolean isOutput;
    /** The string type sp_sproc_columns reports for an output parameter (receiveStringParameterType=describe). */
    public String serverReportedNativeType;
    /** Sent as the name when set (sp_cursor takes its values by column name); outputs stay unnamed. */
    String name;
    boolean unicode = true;
    int receiveStringParameterType = 1;
    int precision = 38;
    private int scale;

    TDSRPCParameter(int type, Object value, boolean isOutput)
    {
        data = new BaseData(type, value);
        this.isOutput = isOutput;
    }

    /** The input value, or for an output-only parameter a null of the registered type. */
    void set(BaseParameter in, BaseParameter out)
    {
        // An IN parameter with type 0 counts as absent, so an output-only parameter sends a null
        // of the OUT type.
        BaseParameter p = in != null && in.getType() != 0 ? in : out;
        data.setData(p.getType(), p == in ? in.getObject() : null);
        scale = p.scale;
    }

    /** INTN, FLTN, NUMERICN, BITN, DATETIMN, BIGVARBIN, else NVARCHAR or BIGVARCHR; lobs and longer ones IMAGE, NTEXT, TEXT. */
    private int tdsType()
    {
        Object v = data.getObject();
        int t = data.getType();
        // A null value is never a lob, so a null Blob goes as varbinary(8000). The 4000-character
        // limit also applies to strings sent as varchar.
        boolean lob = v != null && (t == 19 || t == 20 || v instanceof byte[] && ((byte[]) v).length > 8000
            || v instanceof String && ((String) v).length() > 4000);
        switch (t)
        {
            case 1: case 3: case 4: case 5: return 0x26;
            case 6: case 7: return 0x6D;
            case 8: case 21: return 0x6C;
            case 9: return 0x68;
            case 11: case 12: case 13: return 0x6F;
            case 2: case 19: return lob ? 0x22 : 0xA5;
        }
        // Strings go as Unicode unless sendStringParametersAsUnicode=false; string outputs as
        // receiveStringParameterType says: varchar, nvarchar, or the type the server described.
        String n = serverReportedNativeType;
        // Input strings follow unicode. Output strings: type 1 is Unicode, and type 2 follows the
        // server's type, where an n prefix or no reported type means Unicode. Anything else is
        // varchar.
        boolean u = !isOutput ? unicode : receiveStringParameterType == 1
            || receiveStringParameterType == 2 && (n == null || n.toLowerCase().startsWith("n"));
        return u ? lob ? 0x63 : 0xE7 : lob ? 0x23 : 0xA7;
    }

    private int scale()
    {
        Object v = data.getObject();
        // The BigDecimal's own scale, else the registered one, clamped to 0..precision. Example:
        // 1.2345 gives 4, and 1E+3 (scale -3) gives 0.
        return Math.min(precision, Math.max(0, v != null ? ((BigDecimal) v).scale() : scale));
    }

    /** The type in a parameter definition of sp_executesql or sp_prepexec. */
    String declaration()
    {
        switch (tdsType())
        {
            case 0x26: return data.getType() == 5 ? "bigint" : "int";
            case 0x6D: return data.getType() == 6 ? "real" : "float";
            case 0x6C: return "decimal(" + precision + "," + scale() + ")";
            case 0x68: return "bit";
            case 0x6F: return "datetime";
            case 0xA5: return "varbinary(8000)";
            case 0x22: return "image";
            case 0x23: return "text";
            case 0x63: return "ntext";
            case 0xA7: return "varchar(8000)";
            default: return "nvarchar(4000)";
        }
    }

    public void write(TDSConnection conn, SQLServerByteOrderedDataWriter writer) throws UtilException, SQLException
    {
        int type = tdsType();
        Object v = data.getObject();
        // Name length in characters, one byte; 0 sends the parameter unnamed.
        writer.writeInt8((byte) (name == null ? 0 : name.length()));
        if (name != null)
            writer.writeStringAsUCS2(name);
        // Status byte: 1 marks an output parameter.
        writer.writeInt8((byte) (isOutput ? 1 : 0));
        writer.writeInt8((byte) type);
        switch (type)
        {
            case 0x26: case 0x6D: case 0x68: case 0x6F:
                // Example: a long (type 5) goes as INTN length 8, an int as 4, BITN as 1, DATETIMN
                // always as 8. The actual length that follows is 0 for NULL.
                int n = type == 0x68 ? 1 : type == 0x6F || data.getType() == 5 || data.getType() == 7 ? 8 : 4;
                writer.writeInt8((byte) n);
                writer.writeInt8((byte) (v == null ? 0 : n));
                if (v == null)
                    break;
                long x;
                if (type == 0x6F)
                {
                    // days since 1900-01-01, then 1/300 seconds since midnight
                    LocalDateTime t = v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime() : v instanceof Date
                        ? ((Date) v).toLocalDate().atStartOfDay() : ((Time) v).toLocalTime().atDate(BASE_DATE);
                    // Example: 1900-01-02 12:00:00 is day 1 and 43,200,000 ms. That gives
                    // (129,600,000 + 5) / 10 = 12,960,000 ticks, rounded to the nearest 1/300 s.
                    // Days before 1900 are kept as 32-bit two's complement by the mask.
                    x = ChronoUnit.DAYS.between(BASE_DATE, t.toLocalDate()) & 0xFFFFFFFFL
                        | (t.toLocalTime().toNanoOfDay() / 1000000 * 3 + 5) / 10 << 32;
                }
                else if (type == 0x68)
                    x = (Boolean) v ? 1 : 0;
                else if (type == 0x26)
                    x = ((Number) v).longValue();
                else
                    x = n == 8 ? Double.doubleToLongBits(((Number) v).doubleValue()) : Float.floatToIntBits(((Number) v).floatValue());
                // Little-endian, low byte first.
                for (int i = 0; i < n; i++)
                    writer.writeInt8((byte) (x >> 8 * i));
                break;
            case 0x6C:
                int s = scale();
                // Max length 17: one sign byte and 16 magnitude bytes, enough for precision 38.
                writer.writeInt8((byte) 17);
                writer.writeInt8((byte) precision);
                writer.writeInt8((byte) s);
                // The actual length is 0 for NULL, otherwise always the full 17.
                writer.writeInt8((byte) (v == null ? 0 : 17));
                if (v == null)
                    break;
                // Rounded HALF_UP to the declared scale: 1.235 at scale 2 has unscaled value 124.
                BigInteger u = ((BigDecimal) v).setScale(s, RoundingMode.HALF_UP).unscaledValue();
                writer.writeInt8((byte) (u.signum() < 0 ? 0 : 1));
                // toByteArray is big-endian and may carry a leading zero byte. Written from its
                // end, it becomes 16 little-endian bytes padded with zeros. Example: 300 = 0x012C
                // goes as 2C 01 followed by 14 zeros.
                byte[] m = u.abs().toByteArray();
                for (int i = 1; i <= 16; i++)
                    writer.writeInt8(i <= m.length ? m[m.length - i] : 0);
                break;
            default:
                // IMAGE, TEXT and NTEXT have 4-byte lengths, the others 2; -1 is NULL
                boolean lob = type < 0x80, bin = type == 0xA5 || type == 0x22;
                // IMAGE, TEXT and NTEXT (0x22, 0x23, 0x63) are the types below 0x80. They declare
                // a 4-byte max length; the others declare 8000 in 2 bytes.
                if (lob)
                    writer.writeInt32(0x7FFFFFFF);
                else
                    writer.writeInt16(8000);
                // Character types carry the connection's 5-byte collation only under TDS 7.1
                // (version 2).
                if (!bin && conn.getTDSVersion() == 2)
                    for (int i = 0; i < 5; i++)
                        writer.writeInt8(conn.collation[i]);
                // Binary values go as they are. NVARCHAR and NTEXT go as UTF-16LE; VARCHAR and
                // TEXT go through the connection's code page.
                byte[] b = v == null ? null : bin ? data.getBytes(0, conn.exceptions) : type == 0xE7 || type == 0x63
                    ? data.getString(0, conn.exceptions).getBytes(StandardCharsets.UTF_16LE)
                    : conn.nonUnicodeTransliterator.encode(data.getString(0, conn.exceptions));
                int len = b == null ? -1 : b.length;
                if (lob)
                    writer.writeInt32(len);
                else
                    writer.writeInt16(len);
                for (int i = 0; b != null && i < b.length; i++)
                    writer.writeInt8(b[i]);
        }
    }
}
