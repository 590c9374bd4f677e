/*
 * Exposes a value held in a paged temporary buffer as a read-only Blob. Through clob() the same
 * bytes are read as UTF-16LE text, two bytes per character. Each read copies from the buffer, and
 * every change method throws error 6003.
 */
package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseImplBlob;
import com.lansadex.jdbc.base.BaseImplClob;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilPagedTempBuffer;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/** A long value in a column's buffer, read only: a Blob, or through clob() a Clob of UCS-2 text. */
final class TDSLongData extends BaseImplBlob
{
    private final UtilPagedTempBuffer buffer;
    private final BaseExceptions exceptions;

    TDSLongData(UtilPagedTempBuffer buffer, BaseExceptions exceptions)
    {
        this.buffer = buffer;
        this.exceptions = exceptions;
    }

    public long length()
    {
        return buffer.getSize();
    }

    public byte[] getBytes(long pos, int length) throws SQLException
    {
        // Positions are 1-based, and the count is clipped to the bytes left and to no less than 0.
        // Example: size 10, pos 4, length 20 gives 7 bytes read from offset 3; pos 12 gives an
        // empty array.
        byte[] b = new byte[(int) Math.max(0, Math.min(length, buffer.getSize() - pos + 1))];
        try
        {
            buffer.read(pos - 1, b, 0, b.length);
        }
        catch (UtilException e)
        {
            throw exceptions.getException(e);
        }
        return b;
    }

    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException
    {
        throw readOnly();
    }

    public void truncate(long length) throws SQLException
    {
        throw readOnly();
    }

    private SQLException readOnly()
    {
        return exceptions.getException(6003, new String[] { "Changing a long value of a result set" });
    }

    BaseImplClob clob()
    {
        return new BaseImplClob()
        {
            public long length()
            {
                // An odd trailing byte is not counted as a character.
                return buffer.getSize() / 2;
            }

            public String getSubString(long pos, int length) throws SQLException
            {
                // Character pos maps to byte 2*pos-1, so character 2 starts at byte 3, which is
                // offset 2. A request running past the end returns fewer characters.
                return new String(getBytes(2 * pos - 1, 2 * length), StandardCharsets.UTF_16LE);
            }

            public int setString(long pos, String str, int offset, int length) throws SQLException
            {
                throw readOnly();
            }

            public void truncate(long length) throws SQLException
            {
                throw readOnly();
            }
        };
    }
}
