/*
 * Opens a socket to one SQL Server, sends a LOGIN7 message through the shared writer, and reads
 * the login reply before the constructor returns. Each statement gets its own reader on the same
 * socket. takeReplyChannel and releaseReplyChannel pass ownership of incoming replies between
 * those readers, so that a reply left unread is buffered or dropped before another request is
 * sent. Writing and the hand-over of replyOwner share the monitor of this object, the lock
 * TDSCancelRequest also takes. The collation tables at the end map a server collation to the code
 * page used for non-Unicode text.
 */
package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.jdbc.sqlserver.SQLServerConnection;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The socket to one server: LOGIN7 (TDS 7.1), the shared writer, the statements' readers, and the
 * session state the server reports by ENVCHANGE (database, packet size, collation).
 */
public class TDSConnection
{
    /** Text in the message of every error after which the connection is unusable. */
    public static final String FATAL_MARKER = "LSX-FATAL";

    public BaseExceptions exceptions;
    public UtilTransliterator nonUnicodeTransliterator;
    public SQLServerConnection connection;
    public String database;
    public String serverVersion;
    /** The server's default collation, sent with string parameters. */
    public byte[] collation = new byte[5];
    boolean codePageOverridden;
    private final Socket socket;
    private final SQLServerByteOrderedDataWriter writer;
    /**
     * The reader whose reply still has packets on the socket; null once its last packet is read.
     */
    SQLServerByteOrderedDataReader replyOwner;
    /** An Attention was sent and its DONE_ATTN is not read yet. */
    volatile boolean attentionPending;
    private int tdsVersion = 2;
    /** Requests whose columns hold long values; close deletes their spill files. */
    final Set<TDSRequest> longDataRequests = ConcurrentHashMap.newKeySet();
    /**
     * Transliterators are cached by code page; access goes through the synchronized
     * getTransliteratorForCodePage.
     */
    private final HashMap<Integer, UtilTransliterator> transliterators = new HashMap<Integer, UtilTransliterator>();

    public TDSConnection(SQLServerConnection connection, BaseConnectionProperties props, BaseExceptions exceptions, BaseWarnings warnings) throws SQLException
    {
        this.connection = connection;
        this.exceptions = exceptions;
        String host = props.get("serverName");
        try
        {
            socket = new Socket(host, Integer.parseInt(props.get("portNumber")));
            socket.setTcpNoDelay(true);
            writer = new SQLServerByteOrderedDataWriter(new BufferedOutputStream(socket.getOutputStream(), 8192));
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure here, including an unparsable portNumber, is reported as error 7001 with
            // the host name.
            throw exceptions.getException(7001, new String[] { host, e.toString() });
        }
        try
        {
            String cp = props.get("codePageOverride");
            codePageOverridden = cp != null && cp.length() > 0;
            // With no override, non-Unicode text uses the cached code page 1252 transliterator.
            nonUnicodeTransliterator = codePageOverridden ? UtilTransliterator.GetNewTransliterator(cp) : getTransliteratorForCodePage(1252);
            int packetSize = Integer.parseInt(props.get("packetSize"));
            TDSRequest login = new TDSRequest(this, createReader(), writer, 0x10);
            login.clearReplyChannel();
            // The requested packet size is clamped: 0 or less gives 4096, 100 gives 512, and 65535
            // gives 32767.
            writeLogin7(props, packetSize <= 0 ? 4096 : Math.max(512, Math.min(packetSize, 32767)));
            login.receive();
            login.processReply(2, warnings);
        }
        catch (UtilException e)
        {
            // The socket is closed before the error is thrown so a failed login leaves nothing
            // open; I/O errors get the fatal marker.
            close();
            throw fatal(e);
        }
        catch (SQLException e)
        {
            close();
            throw e;
        }
    }

    private void writeLogin7(BaseConnectionProperties p, int packetSize) throws UtilException
    {
        String[] s = { p.get("WSID"), p.get("user"), p.get("password"), p.get("programName"), p.get("serverName"), "",
            "lansadex", "", p.get("databaseName") };
        // The fixed part is 86 bytes: nine 32-bit fields (36), nine offset/length pairs (36), six
        // address bytes and two 32-bit offsets (14). Each string adds two bytes per character, so
        // a user of "sa" adds 4.
        int length = 86, offset = 86;
        for (String v : s)
            length += 2 * v.length();
        // The same monitor as takeReplyChannel and cancel, so no other message's bytes interleave
        // with the login.
        synchronized (this)
        {
            setMessageType(0x10);
            writer.writeInt32(length);
            writer.writeInt32(0x71000001);
            writer.writeInt32(packetSize);
            writer.writeInt32(0);
            writer.writeInt32(Integer.parseInt(p.get("hostProcess")));
            writer.writeInt32(0);
            // USE_DB, INIT_DB_FATAL, SET_LANG; INIT_LANG_FATAL, ODBC
            writer.writeInt32(0x03E0);
            writer.writeInt32(0);
            writer.writeInt32(0x0409);
            for (int i = 0; i < s.length; i++)
            {
                // Each offset is in bytes from the start of the message; each length is in
                // characters.
                writer.writeInt16(offset);
                writer.writeInt16(s[i].length());
                offset += 2 * s[i].length();
            }
            String mac = p.get("netAddress");
            for (int i = 0; i < 6; i++)
                writer.writeInt8((byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16));
            // no SSPI data, no file to attach
            writer.writeInt32(offset);
            writer.writeInt32(offset);
            for (int i = 0; i < s.length; i++)
            {
                if (i != 2)
                    writer.writeStringAsUCS2(s[i]);
                else
                    for (int j = 0; j < s[i].length(); j++)
                        for (int k = 0; k < 2; k++)
                        {
                            // The password is sent as UCS-2 low byte first. Each byte has its two
                            // nibbles swapped and is XORed with 0xA5, which keeps the length at
                            // two bytes per character as counted above.
                            int b = s[i].charAt(j) >> (8 * k) & 0xFF;
                            writer.writeInt8((byte) ((b << 4 | b >> 4) ^ 0xA5));
                        }
            }
            writer.send();
        }
    }

    /** The error for a failed read or write: the connection cannot be used any more. */
    public SQLException fatal(UtilException e)
    {
        // The marker goes into the message so callers can tell that the connection is unusable;
        // the cause keeps the original I/O error.
        SQLException se = exceptions.getException(7002, new String[] { FATAL_MARKER, String.valueOf(e.getMessage()) });
        se.initCause(e);
        return se;
    }

    public SQLServerByteOrderedDataWriter getWriter()
    {
        return writer;
    }

    public SQLServerByteOrderedDataReader createReader()
    {
        try
        {
            return new SQLServerByteOrderedDataReader(this, socket.getInputStream());
        }
        catch (IOException e)
        {
            // If the socket's input stream cannot be obtained, the caller gets null.
            return null;
        }
    }

    /** Before a request is sent: the unread reply of another reader is buffered, this one's is dropped. */
    synchronized void takeReplyChannel(SQLServerByteOrderedDataReader reader) throws UtilException
    {
        // Reading the rest of a reply ends in releaseReplyChannel, which re-enters this monitor on
        // the same thread. The other owner's packets are kept in its memory, so its result can
        // still be read after this request's reply arrives.
        if (replyOwner == reader)
            reader.discardRest();
        else if (replyOwner != null)
            replyOwner.bufferRest();
        // startReply clears what this reader held before it is made the owner of the reply to the
        // request about to be sent.
        reader.startReply();
        replyOwner = reader;
    }

    public synchronized void releaseReplyChannel(SQLServerByteOrderedDataReader reader)
    {
        if (replyOwner == reader)
            replyOwner = null;
    }

    public void close() throws SQLException
    {
        try
        {
            // Spill files of long values are released before the socket is closed; errors from
            // either are ignored.
            for (TDSRequest r : longDataRequests)
                r.releaseLongData();
            socket.close();
        }
        catch (IOException | UtilException e)
        {
        }
    }

    /** 1 = TDS 7.0, 2 = TDS 7.1. */
    public int getTDSVersion()
    {
        return tdsVersion;
    }

    void setTDSVersion(int version)
    {
        tdsVersion = version;
    }

    public void setMessageType(int messageType)
    {
        writer.setMessageType(messageType);
    }

    public synchronized UtilTransliterator getTransliteratorForCodePage(int codePage) throws UtilException
    {
        UtilTransliterator t = transliterators.get(codePage);
        if (t == null)
            transliterators.put(codePage, t = UtilTransliterator.GetNewTransliteratorForCodePage(codePage));
        return t;
    }

    // SQL sort orders (low id, code page) and Windows primary languages (id, code page); others 1252.
    private static final int[] SORT_ORDERS = { 30, 437, 40, 850, 50, 1252, 80, 1250, 104, 1251, 112, 1253, 128, 1254, 136, 1255, 144, 1256, 152, 1257, 184, 1252 };
    private static final int[] LANGUAGES = { 0x01, 1256, 0x02, 1251, 0x04, 936, 0x05, 1250, 0x08, 1253, 0x0D, 1255, 0x0E, 1250, 0x11, 932,
        0x12, 949, 0x15, 1250, 0x18, 1250, 0x19, 1251, 0x1A, 1250, 0x1B, 1250, 0x1C, 1250, 0x1E, 874, 0x1F, 1254, 0x22, 1251, 0x23, 1251,
        0x24, 1250, 0x25, 1257, 0x26, 1257, 0x27, 1257, 0x2A, 1258, 0x2C, 1254, 0x2F, 1251 };

    /** The code page of a 5-byte collation: by its SQL sort order when it has one, else by its LCID. */
    public int mapCollationToCodePage(byte[] collation)
    {
        // Byte 4 holds the SQL sort id; bytes 0 and 1 hold the LCID, low byte first.
        int sortId = collation[4] & 0xFF, lcid = (collation[0] & 0xFF) | (collation[1] & 0xFF) << 8;
        if (sortId != 0)
        {
            int cp = 1252;
            // SORT_ORDERS ascends by id, and the loop keeps the code page of the last entry not
            // above sortId. For 52 it passes 30, 40 and 50 and stops at 80, giving 1252; 35 gives
            // 437; an id below 30 keeps 1252.
            for (int i = 0; i < SORT_ORDERS.length && sortId >= SORT_ORDERS[i]; i += 2)
                cp = SORT_ORDERS[i + 1];
            return cp;
        }
        // These three LCIDs are checked first, because their primary language 0x04 would otherwise
        // give 936 from LANGUAGES.
        if (lcid == 0x0404 || lcid == 0x0C04 || lcid == 0x1404)
            return 950;
        // The low 10 bits are the primary language; 0x0419 gives 0x19 and so 1251.
        for (int i = 0; i < LANGUAGES.length; i += 2)
            if (LANGUAGES[i] == (lcid & 0x3FF))
                return LANGUAGES[i + 1];
        return 1252;
    }
}
