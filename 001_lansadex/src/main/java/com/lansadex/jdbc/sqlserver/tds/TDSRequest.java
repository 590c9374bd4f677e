/*
 * Sends one client message and reads the server's token stream on demand, turning column metadata,
 * rows, DONE counts, messages, environment changes and the login acknowledgement into state on
 * this object and on the connection. submitRequest writes and sends under the connection lock and
 * then only resets the reply state. Every later read goes through step, which reads one token and
 * hands it to processReplyToken. processReply, getRow and getResultOfSingleExecuteInBatch each
 * loop over step until the event they wait for, or until the final DONE or a newer reply on the
 * same reader ends this one.
 */
package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseColumn;
import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.jdbc.sqlserver.SQLServerColumn;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One request and its reply. The reply is read token by token, only as far as the statement asks:
 * processReply moves to the next result, getRow to the next row of a row result. Rows are decoded
 * when they are read. Server errors are thrown at the DONE token that ends their statement.
 */
public class TDSRequest
{
    protected TDSConnection conn;
    protected SQLServerByteOrderedDataReader reader;
    protected SQLServerByteOrderedDataWriter writer;
    /**
     * The message type set on the connection before the body is written; subclasses pass it to the
     * constructor, for instance 1 for a SQL batch.
     */
    protected int messageType;
    /** 0 nothing read yet, 1 no more results, 2 row result, 3 update count */
    protected int resultType;
    /**
     * Set by each RETURNSTATUS token and not cleared by receive, so it keeps the last status until
     * another one arrives.
     */
    protected int returnStatus;
    /**
     * Milliseconds before the timer cancels the request, since java.util.Timer takes its delay in
     * milliseconds; 0 or less schedules nothing.
     */
    public int queryTimeoutValue;
    /**
     * When set, a COUNT on a DONEINPROC is not reported as an update count.
     */
    private boolean filterTriggerResults;
    /**
     * True before any request, so a fresh object reads as having no reply.
     */
    private boolean replyDone = true;
    /**
     * The reader's reply counter as of receive; a different value later means this reply has been
     * superseded.
     */
    private int replyId;
    /**
     * True from a COLMETADATA until the DONE that ends its rows. getRow reads only while it holds,
     * and a DONE that ends rows does not report its count.
     */
    private boolean inRows;
    /**
     * The event of the token just processed; step resets it to 0 and returns it.
     */
    private int event;
    /**
     * The most recent DONE, DONEPROC or DONEINPROC token. getResultOfSingleExecuteInBatch clears
     * it before each step to see whether that step read a DONEPROC.
     */
    private byte lastDone;
    private int rowsAffected = -1;
    /**
     * Parallel to precisions and scales and indexed from 0; replaced by each COLMETADATA and used
     * to decode every ROW.
     */
    private SQLServerColumn[] columns;
    private int[] precisions, scales;
    private BaseColumns descriptions;
    /**
     * The head of a chain of SQLExceptions from ERROR tokens, linked with setNextException, then
     * thrown and cleared at the next DONE.
     */
    private SQLException errors;
    /**
     * One daemon timer thread shared by all requests, so a pending timeout never keeps the JVM
     * alive.
     */
    private static final Timer TIMEOUTS = new Timer("query timeout", true);
    /** Sends an Attention when the query timeout passes before the first reply token. */
    private TimerTask timeout;
    /**
     * Volatile because the timer thread sets it while the reading thread tests it in readDone to
     * choose between error 1029 and 7030.
     */
    private volatile boolean timedOut;

    protected TDSRequest()
    {
    }

    public TDSRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, int messageType)
    {
        this.conn = conn;
        this.reader = reader;
        this.writer = writer;
        this.messageType = messageType;
    }

    public void submitRequest() throws SQLException
    {
        try
        {
            // Done before taking the connection lock, since it may first read a pending Attention
            // acknowledgement, and it takes the reply channel for this reader.
            clearReplyChannel();
            synchronized (conn)
            {
                // Set in the same lock as writeRequest and send, so no other request's type can
                // fall between it and this body.
                conn.setMessageType(messageType);
                writeRequest();
                writer.send();
                // Cleared on each send so a timeout from an earlier submit does not turn a later
                // cancellation into error 1029.
                timedOut = false;
                // The timer is armed only after send, and step cancels it at the reply's first
                // token, so the limit covers only the wait for the server to start answering.
                if (queryTimeoutValue > 0)
                    TIMEOUTS.schedule(timeout = new TimerTask()
                    {
                        public void run()
                        {
                            // Set before the cancel is sent so the DONE_ATTN it causes is reported
                            // as a timeout.
                            timedOut = true;
                            try
                            {
                                // A failure to send the cancel is dropped here; the reading thread
                                // still waits for its reply.
                                new TDSCancelRequest(conn, reader, writer).submitRequest();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                    }, queryTimeoutValue);
            }
            // Only resets the reply state; processReply, getRow and the other readers pull the
            // tokens later.
            receive();
        }
        catch (UtilException e)
        {
            // A low-level read or write failure goes through conn.fatal and surfaces as a
            // SQLException.
            throw conn.fatal(e);
        }
    }

    /** Writes the message body. */
    protected void writeRequest() throws UtilException
    {
    }

    /**
     * The base execute only submits; the caller reads the reply with processReply.
     */
    public void execute(BaseWarnings warnings) throws SQLException
    {
        submitRequest();
    }

    /**
     * A plain request has nothing to release; subclasses with a prepared handle or a cursor
     * override this.
     */
    public void unprepare(BaseWarnings warnings) throws SQLException
    {
    }

    /** Makes this request's reader the owner of the reply channel, saving another reader's reply. */
    protected void clearReplyChannel() throws UtilException
    {
        conn.takeReplyChannel(reader);
        // An Attention sent after its request's reply was complete is acknowledged by a reply of
        // its own, which is read first.
        if (conn.attentionPending)
        {
            // receive resets this object's reply state, so the acknowledgement is read as if it
            // were this request's reply, before the request itself is written.
            receive();
            try
            {
                // The acknowledgement ends in a DONE with DONE_ATTN, which readDone throws as a
                // cancel or timeout error; catching it keeps that error from surfacing on this new
                // request.
                processReply(2, null);
            }
            catch (SQLException e)
            {
            }
            // Cleared here as well, for an acknowledgement that ended without the DONE_ATTN that
            // clears it in readDone.
            conn.attentionPending = false;
            // Taken again so this reader owns the channel once the acknowledgement has been read.
            conn.takeReplyChannel(reader);
        }
    }

    /** The reply is read lazily from here on. */
    protected void receive() throws UtilException
    {
        // Recorded so isReplyDone can tell when the reader's counter has moved on to a newer
        // reply.
        replyId = reader.replyCount;
        replyDone = inRows = false;
        resultType = 0;
        rowsAffected = -1;
        // Errors and descriptions of the previous reply are dropped, so getColumnDescriptions
        // returns null until this reply's COLMETADATA is read.
        errors = null;
        descriptions = null;
    }

    public void discardReplyBytes() throws SQLException
    {
        try
        {
            // Skips whatever of the reply is still unread, unless the final DONE has been read or
            // the reader has moved on to a newer reply.
            if (!isReplyDone())
                reader.discardRest();
            // Long values are emptied either way, since the columns' buffers outlive the reply.
            releaseLongData();
        }
        catch (UtilException e)
        {
            throw conn.fatal(e);
        }
        replyDone = true;
        inRows = false;
    }

    /** True also when a later request of the same reader has replaced this reply. */
    private boolean isReplyDone()
    {
        // A mismatch means the reader's reply counter has moved since receive; this reply is then
        // treated as finished rather than read further.
        if (reader.replyCount != replyId)
            replyDone = true;
        return replyDone;
    }

    /**
     * mode 0: to the next row result or update count; 1: to the next row result; 2: to the end,
     * keeping the last column descriptions. Unread rows are skipped.
     */
    public void processReply(int mode, BaseWarnings warnings) throws SQLException
    {
        try
        {
            while (!isReplyDone())
            {
                int e = step(warnings);
                // Example: mode 0 stops at the COLMETADATA of a select (event 2) or at the counted
                // DONE of an update (event 3). Mode 1 stops only at a COLMETADATA and passes
                // counts by. Mode 2 never stops and reads the whole reply.
                if (e == 2 && mode != 2 || e == 3 && mode == 0)
                {
                    resultType = e;
                    return;
                }
            }
            // Reached only once the reply is exhausted; resultType 1 means no more results, and
            // inRows is cleared for a reply that ended inside rows.
            resultType = 1;
            inRows = false;
        }
        catch (UtilException e)
        {
            throw conn.fatal(e);
        }
    }

    public boolean getRow(BaseWarnings warnings) throws SQLException
    {
        try
        {
            // A row is returned as soon as its ROW token is decoded, and tokens such as INFO are
            // processed on the way. The DONE ending the rows clears inRows, so the loop ends
            // false, and later calls return false at once.
            while (inRows && !isReplyDone())
                if (step(warnings) == 4)
                    return true;
            return false;
        }
        catch (UtilException e)
        {
            throw conn.fatal(e);
        }
    }

    /** Reads up to the end of the next RPC of a batch: false with its count, true when none is left. */
    public boolean getResultOfSingleExecuteInBatch(int[] rowCount, BaseWarnings warnings) throws SQLException
    {
        try
        {
            // Stays -2 when the RPC ended without any counted DONE, telling the caller that no
            // count was reported.
            rowCount[0] = -2;
            while (!isReplyDone())
            {
                // Cleared before every token so that only a DONEPROC read by this very step ends
                // the loop.
                lastDone = 0;
                // Each count in the RPC overwrites the previous one, so the last statement's count
                // is kept.
                if (step(warnings) == 3)
                    rowCount[0] = rowsAffected;
                // DONEPROC ends one RPC of the batch, so false means the reply may hold further
                // RPCs.
                if (lastDone == (byte) 0xFE)
                    return false;
            }
            return true;
        }
        catch (UtilException e)
        {
            throw conn.fatal(e);
        }
    }

    /** Reads one token; returns 2 for column descriptions, 3 for an update count, 4 for a row, else 0. */
    private int step(BaseWarnings warnings) throws SQLException, UtilException
    {
        event = 0;
        byte token = reader.readInt8();
        // Cancelled at the first token of the reply, whatever that token is, since the reply has
        // begun to arrive.
        if (timeout != null)
        {
            timeout.cancel();
            timeout = null;
        }
        // A token the switch does not know cannot be skipped, since its length format is unknown,
        // so the connection is treated as broken.
        if (!processReplyToken(token, warnings))
            throw conn.fatal(new UtilException(1001, "unexpected token " + (token & 0xFF)));
        return event;
    }

    public boolean processReplyToken(byte token, BaseWarnings warnings) throws SQLException
    {
        try
        {
            switch (token)
            {
                case (byte) 0x81:
                    readColumnMetaData();
                    return true;
                // ROW: event 4 is set first. Every column is decoded now, long ones into their
                // buffers, so the whole row is consumed before the next token.
                case (byte) 0xD1:
                    event = 4;
                    for (int i = 0; i < columns.length; i++)
                        if (columns[i].isLongColumn())
                            readLongData(columns[i]);
                        else
                            getReturnedValue(columns[i].data, columns[i].TDSType, columns[i].nonUnicodeCharTransliterator, precisions[i], (short) scales[i], false, 0);
                    return true;
                // DONE, DONEPROC and DONEINPROC share one layout.
                case (byte) 0xFD:
                case (byte) 0xFE:
                case (byte) 0xFF:
                    readDone(token);
                    return true;
                case (byte) 0x79:
                    returnStatus = reader.readInt32();
                    return true;
                case (byte) 0xAA:
                case (byte) 0xAB:
                    readMessage(token, warnings);
                    return true;
                case (byte) 0xE3:
                    readEnvChange();
                    return true;
                case (byte) 0xAD:
                    // LOGINACK: the whole token body is read, and its second byte starts the TDS
                    // version.
                    byte[] ack = new byte[reader.readUnsignedInt16()];
                    reader.readBytes(ack, 0, ack.length);
                    // TDS 7.0 servers answer 0x07000000, TDS 7.1 servers 0x71000001
                    conn.setTDSVersion(ack[1] == 7 ? 1 : 2);
                    // The last four bytes are the server version: major, minor and a two-byte
                    // build, so bytes 8, 0, 7, 208 give 8.00.2000.
                    int v = ack.length - 4;
                    conn.serverVersion = String.format("%d.%02d.%04d", ack[v], ack[v + 1], (ack[v + 2] & 0xFF) << 8 | ack[v + 3] & 0xFF);
                    return true;
                case (byte) 0xA4:
                case (byte) 0xA5:
                case (byte) 0xA9:
                    // TABNAME, COLINFO, ORDER: not used
                    reader.readAndDiscardBytes(reader.readUnsignedInt16());
                    return true;
                // Unknown tokens return false so step can fail the connection.
                default:
                    return false;
            }
        }
        catch (UtilException e)
        {
            throw conn.fatal(e);
        }
    }

    private void readDone(byte token) throws UtilException, SQLException
    {
        // Status, the current command (unused) and a 4-byte row count, in that order.
        int status = reader.readUnsignedInt16();
        reader.readInt16();
        int count = reader.readInt32();
        // Taken before inRows is cleared, because a DONE that closes a row result carries the
        // select's row count, which is not an update count.
        boolean endsRows = inRows;
        inRows = false;
        lastDone = token;
        // MORE is clear on the last DONE or DONEPROC of the reply
        if ((status & 1) == 0 && token != (byte) 0xFF)
            replyDone = true;
        // DONE_ATTN: the request was cancelled, or stopped by its query timeout
        if ((status & 0x20) != 0)
        {
            // The Attention has been answered, so clearReplyChannel has no acknowledgement left to
            // read; errors gathered before it give way to the cancel error.
            conn.attentionPending = false;
            errors = null;
            throw conn.exceptions.getException(timedOut ? 1029 : 7030);
        }
        // Thrown only after replyDone is updated, so an error on the final DONE still leaves the
        // reply finished for the next request.
        if (errors != null)
        {
            SQLException e = errors;
            errors = null;
            throw e;
        }
        // COUNT; a DONEINPROC inside a filtered INSERT/UPDATE/DELETE comes from a trigger
        if ((status & 0x10) != 0 && !endsRows && !(filterTriggerResults && token == (byte) 0xFF))
        {
            // Example: an UPDATE of 3 rows ends in a DONE with COUNT and count 3, so rowsAffected
            // becomes 3 and event 3 stops processReply in mode 0.
            rowsAffected = count;
            event = 3;
        }
    }

    private void readMessage(byte token, BaseWarnings warnings) throws UtilException
    {
        // Layout: token length, error number, state and class (read as one 2-byte field), message
        // text, server name, procedure name and a 2-byte line number. Only the number and the text
        // are kept.
        reader.readInt16();
        int number = reader.readInt32();
        reader.readInt16();
        String text = reader.readUCS2(reader.readUnsignedInt16());
        reader.readUCS2(reader.readUnsignedInt8());
        reader.readUCS2(reader.readUnsignedInt8());
        reader.readInt16();
        // INFO messages become warnings with SQLState 01000, or are dropped when no warnings
        // object is passed; they never interrupt the reply.
        if (token == (byte) 0xAB)
        {
            if (warnings != null)
                warnings.add(text, "01000", number);
            return;
        }
        SQLException e = conn.exceptions.getException(text, sqlState(number), number);
        // The first error heads the chain and later ones are linked to it, so all errors of a
        // statement surface as one exception at its DONE.
        if (errors == null)
            errors = e;
        else
            errors.setNextException(e);
    }

    /** The SQLState of a server error number. */
    static String sqlState(int number)
    {
        // Numbers not listed map to HY000; for example 2627 and 547 both give 23000.
        switch (number)
        {
            case 208: return "42S02";
            case 207: return "42S22";
            case 2714: return "42S01";
            case 102: case 156: case 170: return "42000";
            case 515: case 547: case 2601: case 2627: return "23000";
            case 245: return "22018";
            case 8134: return "22012";
            case 1205: return "40001";
            case 18456: return "28000";
            default: return "HY000";
        }
    }

    /** ENVCHANGE: database (1), packet size (4) and collation (7) are kept, others skipped. */
    private void readEnvChange() throws UtilException
    {
        // The token length counts the type byte read next, so that byte is taken off first.
        // Whatever of the body is left after the fields read below, such as the old value, is
        // skipped at the end.
        int length = reader.readUnsignedInt16() - 1;
        int type = reader.readUnsignedInt8();
        if (type == 1 || type == 4)
        {
            String v = reader.readUCS2(reader.readUnsignedInt8());
            // B_VARCHAR values are counted in characters of two bytes each, plus the length byte.
            length -= 1 + 2 * v.length();
            if (type == 1)
                conn.database = v;
            else
                writer.setPacketSize(Integer.parseInt(v));
        }
        else if (type == 7)
        {
            byte[] c = new byte[reader.readUnsignedInt8()];
            reader.readBytes(c, 0, c.length);
            length -= 1 + c.length;
            // Only a 5-byte collation is stored and used to pick a transliterator, and the
            // transliterator is kept as is when codePageOverridden is set.
            if (c.length == 5)
                conn.collation = c;
            if (c.length == 5 && !conn.codePageOverridden)
                conn.nonUnicodeTransliterator = conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(c));
        }
        reader.readAndDiscardBytes(length);
    }

    private void readColumnMetaData() throws UtilException, SQLException
    {
        // 0xFFFF means no metadata: the token ends here, the previous columns stay in place and no
        // event is reported.
        int n = reader.readUnsignedInt16();
        if (n == 0xFFFF)
            return;
        event = 2;
        inRows = true;
        // Long values of the previous result are released before the columns that hold their
        // buffers are replaced.
        releaseLongData();
        columns = new SQLServerColumn[n];
        precisions = new int[n];
        scales = new int[n];
        descriptions = new BaseColumns();
        for (int i = 0; i < n; i++)
        {
            // The user type, 2 bytes in this layout, is not used.
            reader.readInt16();
            int flags = reader.readUnsignedInt16();
            SQLServerColumn c = columns[i] = new SQLServerColumn(conn.connection);
            byte type = c.TDSType = reader.readInt8();
            // Fixed types take their length from the type itself, while nullable and variable ones
            // read it below; prec stays 0 for every non-decimal column.
            int len = fixedLength(type), prec = 0;
            switch (type)
            {
                case 0x26: case 0x68: case 0x6D: case 0x6F:
                    len = reader.readUnsignedInt8();
                    break;
                // DECIMALN and NUMERICN: byte length, precision and scale.
                case 0x6A: case 0x6C:
                    len = reader.readUnsignedInt8();
                    prec = reader.readUnsignedInt8();
                    scales[i] = reader.readUnsignedInt8();
                    break;
                case (byte) 0xA5: case (byte) 0xAD:
                    len = reader.readUnsignedInt16();
                    break;
                // IMAGE: a 4-byte length and then the table name, which is dropped.
                case 0x22:
                    len = reader.readInt32();
                    reader.readUCS2(reader.readUnsignedInt16());
                    break;
                case (byte) 0xA7: case (byte) 0xAF: case (byte) 0xE7: case (byte) 0xEF: case 0x23: case 0x63:
                    // TEXT and NTEXT: a 4-byte length, and the table name after the collation
                    len = type == 0x23 || type == 0x63 ? reader.readInt32() : reader.readUnsignedInt16();
                    UtilTransliterator t = conn.nonUnicodeTransliterator;
                    // Collation bytes are present only when the login acknowledged TDS 7.1
                    // (version 2), and each column's collation can choose its own code page.
                    if (conn.getTDSVersion() == 2)
                    {
                        byte[] collation = new byte[5];
                        reader.readBytes(collation, 0, 5);
                        if (!conn.codePageOverridden)
                            t = conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(collation));
                    }
                    // Only the non-Unicode types get a transliterator; NVARCHAR, NCHAR and NTEXT
                    // leave it null.
                    if (type == (byte) 0xA7 || type == (byte) 0xAF || type == 0x23)
                        c.nonUnicodeCharTransliterator = t;
                    if (type == 0x23 || type == 0x63)
                        reader.readUCS2(reader.readUnsignedInt16());
                    break;
                default:
                    // A type not handled above that has no fixed length cannot be parsed, so
                    // reading stops with error 7005.
                    if (len == 0)
                        throw conn.exceptions.getException(7005, new String[] { getNameOfUnhandledDataType(type) });
            }
            precisions[i] = prec;
            // The column name, a B_VARCHAR, ends each column entry.
            descriptions.add(describe(normalize(type, len), len, prec, scales[i], flags, reader.readUCS2(reader.readUnsignedInt8())));
        }
    }

    private static int fixedLength(byte type)
    {
        // Byte sizes of the fixed types as describe names them, for example 0x38 int is 4 and 0x7F
        // bigint is 8; 0 means the length comes from the stream.
        switch (type)
        {
            case 0x30: case 0x32: return 1;
            case 0x34: return 2;
            case 0x38: case 0x3A: case 0x3B: return 4;
            case 0x3D: case 0x3E: case 0x7F: return 8;
            default: return 0;
        }
    }

    /** The fixed-length type for a nullable INTN, BITN, FLTN or DATETIMN of that length. */
    private static int normalize(byte type, int len)
    {
        switch (type)
        {
            // Example: an INTN of length 2 becomes 0x34, smallint; any length other than 1, 2 or 4
            // is taken as bigint.
            case 0x26: return len == 1 ? 0x30 : len == 2 ? 0x34 : len == 4 ? 0x38 : 0x7F;
            case 0x68: return 0x32;
            case 0x6D: return len == 4 ? 0x3B : 0x3E;
            case 0x6F: return len == 4 ? 0x3A : 0x3D;
            default: return type & 0xFF;
        }
    }

    private static BaseColumn describe(int type, int len, int prec, int scale, int flags, String name)
    {
        BaseColumn c = new BaseColumn();
        c.name = c.label = name;
        // Bit 0 of the flags is the nullable flag, kept as 0 or 1.
        c.isNullable = flags & 1;
        switch (type)
        {
            case 0x30: return set(c, Types.TINYINT, "tinyint", 3, 3, 0);
            case 0x34: return set(c, Types.SMALLINT, "smallint", 5, 6, 0);
            case 0x38: return set(c, Types.INTEGER, "int", 10, 11, 0);
            case 0x7F: return set(c, Types.BIGINT, "bigint", 19, 20, 0);
            case 0x32: return set(c, Types.BIT, "bit", 1, 1, 0);
            case 0x3B: return set(c, Types.REAL, "real", 7, 13, 0);
            case 0x3E: return set(c, Types.DOUBLE, "float", 15, 22, 0);
            case 0x3A: return set(c, Types.TIMESTAMP, "smalldatetime", 16, 16, 0);
            case 0x3D: return set(c, Types.TIMESTAMP, "datetime", 23, 23, 3);
            case 0x6A: return set(c, Types.DECIMAL, "decimal", prec, prec + 2, scale);
            case 0x6C: return set(c, Types.NUMERIC, "numeric", prec, prec + 2, scale);
            case 0xAF: return set(c, Types.CHAR, "char", len, len, 0);
            case 0xA7: return set(c, Types.VARCHAR, "varchar", len, len, 0);
            // Unicode lengths come in bytes, so nchar, nvarchar and ntext halve them; an nvarchar
            // column of length 100 reports precision 50.
            case 0xEF: return set(c, Types.CHAR, "nchar", len / 2, len / 2, 0);
            case 0xE7: return set(c, Types.VARCHAR, "nvarchar", len / 2, len / 2, 0);
            // Binary and varbinary report a display size of twice the byte length.
            case 0xAD: return set(c, Types.BINARY, "binary", len, 2 * len, 0);
            case 0x22: return set(c, Types.LONGVARBINARY, "image", len, len, 0);
            case 0x23: return set(c, Types.LONGVARCHAR, "text", len, len, 0);
            case 0x63: return set(c, Types.LONGVARCHAR, "ntext", len / 2, len / 2, 0);
            // Varbinary and any type not listed reach the default.
            default: return set(c, Types.VARBINARY, "varbinary", len, 2 * len, 0);
        }
    }

    private static BaseColumn set(BaseColumn c, int jdbcType, String typeName, int precision, int displaySize, int scale)
    {
        c.setType(jdbcType);
        c.typeName = typeName;
        c.precision = precision;
        c.displaySize = displaySize;
        c.scale = scale;
        return c;
    }

    /** Reads one value of the given type into data; maxLength is the precision of a decimal. */
    protected void getReturnedValue(BaseData data, byte type, UtilTransliterator translit, int maxLength, short scale, boolean b, int i) throws UtilException, SQLException
    {
        // Types with the high bit set carry a 2-byte length, the others a 1-byte length.
        boolean ushort = (type & 0x80) != 0;
        int len = fixedLength(type);
        // Fixed types have no length prefix, so they never take the NULL branch below.
        if (len == 0)
            len = ushort ? reader.readUnsignedInt16() : reader.readUnsignedInt8();
        int t = normalize(type, len);
        // NULL is 0xFFFF for 2-byte lengths and 0 for 1-byte ones, so a varchar of length 0 with a
        // 2-byte prefix is an empty string, not NULL.
        if (ushort ? len == 0xFFFF : len == 0)
        {
            // The null gets a BaseData type by column type: bit 9, decimal 8, datetime 13, bigint
            // 5, real 6, float 7, smaller integers 4, binary 2, strings 10.
            data.setNull(t == 0x32 ? 9 : t == 0x6A || t == 0x6C ? 8 : t == 0x3D || t == 0x3A ? 13 : t == 0x7F ? 5
                : t == 0x3B ? 6 : t == 0x3E ? 7 : t < 0x80 ? 4 : t == 0xA5 || t == 0xAD ? 2 : 10);
            return;
        }
        switch (t)
        {
            case 0x30: data.setInteger(reader.readUnsignedInt8()); break;
            case 0x34: data.setInteger(reader.readInt16()); break;
            case 0x38: data.setInteger(reader.readInt32()); break;
            case 0x7F: data.setLong(reader.readInt64()); break;
            case 0x32: data.setBoolean(reader.readInt8() != 0); break;
            case 0x3B: data.setFloat(Float.intBitsToFloat(reader.readInt32())); break;
            case 0x3E: data.setDouble(Double.longBitsToDouble(reader.readInt64())); break;
            case 0x3A:
                // smalldatetime: unsigned days since 1900-01-01, then minutes since midnight.
                int days = reader.readUnsignedInt16();
                data.setTimestamp(timestamp(days, reader.readUnsignedInt16() * 60000L));
                break;
            case 0x3D:
                // Read signed, so days before 1900 come out negative.
                days = reader.readInt32();
                // 1/300 s ticks to milliseconds, rounded as the server shows them: 1 -> 3, 2 -> 7
                data.setTimestamp(timestamp(days, ((reader.readInt32() & 0xFFFFFFFFL) * 10 + 1) / 3));
                break;
            case 0x6A: case 0x6C:
                // One sign byte, nonzero for positive, then the magnitude little-endian in the
                // rest of len.
                boolean positive = reader.readInt8() != 0;
                byte[] m = new byte[len - 1];
                // Reversed into big-endian order for BigInteger. Example: len 5, sign 1 and bytes
                // 0x39 0x30 0 0 with scale 2 give 12345, that is 123.45.
                for (int k = m.length - 1; k >= 0; k--)
                    m[k] = reader.readInt8();
                BigInteger u = new BigInteger(1, m);
                data.setBigDecimal(new BigDecimal(positive ? u : u.negate(), scale));
                break;
            case 0xE7: case 0xEF:
                // len is in bytes, two per UCS-2 character.
                data.setString(reader.readUCS2(len / 2));
                break;
            case 0xA5: case 0xAD: case 0xA7: case 0xAF:
                byte[] v = new byte[len];
                reader.readBytes(v, 0, len);
                // translit is null for binary columns, so their bytes are kept; character columns
                // decode with their code page.
                if (translit == null)
                    data.setBytes(v);
                else
                    data.setString(translit.decode(v, 0, len));
                break;
            default:
                throw conn.exceptions.getException(7005, new String[] { getNameOfUnhandledDataType(type) });
        }
    }

    /** TEXT, NTEXT, IMAGE: text pointer, timestamp and data, cached in the column's buffer. */
    private void readLongData(SQLServerColumn c) throws UtilException, SQLException
    {
        // Length of the text pointer; 0 marks a NULL long value, which has no timestamp or data.
        int n = reader.readUnsignedInt8();
        c.longDataCached = false;
        if (n == 0)
        {
            // 19 and 20 are the BaseData types that getColumnDataForRow uses for IMAGE and for
            // text values.
            c.data.setNull(c.TDSType == 0x22 ? 19 : 20);
            return;
        }
        // The text pointer and its 8-byte timestamp are skipped, and the 4-byte data length read
        // next goes to cacheLongData.
        reader.readAndDiscardBytes(n + 8);
        // The request is registered with the connection while it holds cached long values, and
        // releaseLongData removes it.
        conn.longDataRequests.add(this);
        c.cacheLongData(conn.connection.implConnection.longDataCacheSize, reader, reader.readInt32(),
            c.TDSType == 0x23 ? c.nonUnicodeCharTransliterator : null, true, c.TDSType == 0x63, conn.exceptions);
    }

    /** Empties the long values of the columns, which deletes their spill files. */
    void releaseLongData() throws UtilException
    {
        conn.longDataRequests.remove(this);
        for (int i = 0; columns != null && i < columns.length; i++)
            if (columns[i].longData != null)
                columns[i].longData.truncate();
    }

    private static Timestamp timestamp(int days, long millis)
    {
        // Example: days 1 and 90000 ms give 1900-01-02 00:01:30.
        return Timestamp.valueOf(LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(days).plus(millis, ChronoUnit.MILLIS));
    }

    protected String getNameOfUnhandledDataType(byte type)
    {
        return "TDS type " + (type & 0xFF);
    }

    /**
     * Rows are decoded when read, so every column of the current row is there already. A long
     * value is handed out as a Blob (IMAGE) or a Clob over the column's buffer, valid until the
     * next row; asked for as a string (type 10), as its bytes or its text.
     */
    public void getColumnDataForRow(int column, int type) throws SQLException
    {
        // Columns are numbered from 1, as in JDBC.
        SQLServerColumn c = columns[column - 1];
        // Only a long column whose value was cached needs work; every other column already holds
        // its value in c.data from the ROW.
        if (c.longDataCached)
        {
            TDSLongData v = new TDSLongData(c.longData, conn.exceptions);
            boolean image = c.TDSType == 0x22;
            // Any type but 10 gets the Blob or Clob itself, which reads the buffer on demand. Type
            // 10 copies the whole value, and a non-image buffer, TEXT included, is read as
            // UTF-16LE.
            if (type != 10)
                c.data.setData(image ? 19 : 20, image ? v : v.clob());
            else if (image)
                c.data.setBytes(v.getBytes(1, (int) v.length()));
            else
                c.data.setString(new String(v.getBytes(1, (int) v.length()), StandardCharsets.UTF_16LE));
        }
    }

    public SQLServerColumn getColumn(int column) throws SQLException
    {
        // Valid only while the current result's columns are in place; the next COLMETADATA
        // replaces them.
        return columns[column - 1];
    }

    public BaseColumns getColumnDescriptions() throws SQLException
    {
        // Null after receive until this reply's COLMETADATA is read.
        return descriptions;
    }

    public int getResultType()
    {
        return resultType;
    }

    public int getNumRowsAffected() throws SQLException
    {
        // -1 until a DONE with a count is reported in the current reply.
        return rowsAffected;
    }

    public void setFilterTriggerResults(boolean filter)
    {
        filterTriggerResults = filter;
    }
}
