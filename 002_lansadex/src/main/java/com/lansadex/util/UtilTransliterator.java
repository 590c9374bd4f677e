package com.lansadex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts between Java strings and the bytes of one character set.
 */
public class UtilTransliterator {
    private Charset charset;

    private UtilTransliterator(Charset charset) {
        this.charset = charset;
    }

    /** By Java charset name or alias (UTF-8, Cp1252, ...); unknown names give 1002. */
    public static UtilTransliterator GetNewTransliterator(String charSetName) throws UtilException {
        try {
            return new UtilTransliterator(Charset.forName(charSetName));
        } catch (IllegalArgumentException e) {
            throw new UtilException(1002, charSetName);
        }
    }

    /** By Windows code page, as SQL Server collations give it. */
    public static UtilTransliterator GetNewTransliteratorForCodePage(int codePage) throws UtilException {
        // 932 and 936 map to their Java names. For example, 1252 gives windows-1252, 874 gives
        // x-windows-874 and 437 gives Cp437.
        return GetNewTransliterator(codePage == 932 ? "windows-31j" : codePage == 936 ? "GBK"
                : codePage >= 1250 ? "windows-" + codePage : codePage > 870 ? "x-windows-" + codePage : "Cp" + codePage);
    }

    /** By Oracle character set id, as TTIPRO reports it. */
    public static UtilTransliterator GetNewTransliteratorForOracleCharset(int id) throws UtilException {
        switch (id) {
            case 1: return GetNewTransliterator("US-ASCII");           // US7ASCII
            case 31: return GetNewTransliterator("ISO-8859-1");        // WE8ISO8859P1
            case 178: return GetNewTransliterator("windows-1252");     // WE8MSWIN1252
            case 871: case 873: return GetNewTransliterator("UTF-8");  // UTF8, AL32UTF8
            case 2000: return GetNewTransliterator("UTF-16BE");        // AL16UTF16
            // Any other id is an error, with no fallback character set.
            default: throw new UtilException(1002, "Oracle character set " + id);
        }
    }

    public String decode(byte[] b, int offset, int length) throws UtilException {
        // Bytes that are invalid in the character set become replacement characters; no error is
        // raised.
        return new String(b, offset, length, charset);
    }

    public byte[] encode(String s) throws UtilException {
        // Characters the set cannot represent are replaced, not reported.
        return s.getBytes(charset);
    }

    /** returnedLength[0] is the number of bytes. */
    public byte[] encode(String s, int[] returnedLength) throws UtilException {
        byte[] b = s.getBytes(charset);
        returnedLength[0] = b.length;
        return b;
    }

    /** Writes up to length chars of r to out; out is not flushed. */
    public void encode(Reader r, int length, OutputStream out) throws UtilException {
        try {
            // length counts chars. If r ends sooner, only what was read is written, with no error.
            char[] c = new char[length];
            int n = 0, k;
            // read returns -1 at the end of r, so a test of > 0 stops there.
            while (n < length && (k = r.read(c, n, length - n)) > 0)
                n += k;
            out.write(new String(c, 0, n).getBytes(charset));
        } catch (IOException e) {
            throw new UtilException(1001, e.getMessage());
        }
    }

    /** Reads length bytes of this character set from in and returns them as UCS-2 (UTF-16LE). */
    public InputStream decodeAsUCS2ByteStream(InputStream in, int length) throws UtilException {
        try {
            // readNBytes returns fewer bytes at end of stream, without error. For example, é as
            // UTF-8 C3 A9 becomes E9 00.
            return new ByteArrayInputStream(new String(in.readNBytes(length), charset).getBytes(StandardCharsets.UTF_16LE));
        } catch (IOException e) {
            throw new UtilException(1001, e.getMessage());
        }
    }
}
