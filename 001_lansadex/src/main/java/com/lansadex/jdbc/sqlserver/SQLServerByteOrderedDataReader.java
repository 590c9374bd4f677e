package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.sqlserver.tds.TDSConnection;
import com.lansadex.util.UtilException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * Reads one statement's reply little-endian across TDS packet headers. While its reply still has
 * packets on the socket, the reader owns the connection's reply channel; when another statement
 * must send, bufferRest moves those packets into this reader.
 */
public final class SQLServerByteOrderedDataReader
{
    private final TDSConnection conn;
    private final DataInputStream in;
    private final ArrayDeque<byte[]> buffered = new ArrayDeque<byte[]>();
    private byte[] packet = new byte[0];
    private int pos;
    /**
     * True until startReply, so a reader with no reply started fails with "end of reply" instead
     * of reading another request's packets off the socket.
     */
    private boolean lastPacketRead = true;
    /** Counts the replies started, so a request can tell that its reply was replaced. */
    public int replyCount;

    public SQLServerByteOrderedDataReader(TDSConnection conn, InputStream in)
    {
        this.conn = conn;
        this.in = new DataInputStream(in);
    }

    /** Drops what is left of an earlier reply; the new reply's packets come from the socket. */
    public void startReply()
    {
        replyCount++;
        buffered.clear();
        packet = new byte[0];
        pos = 0;
        lastPacketRead = false;
    }

    /** Reads the rest of this reply from the socket into memory. */
    public void bufferRest() throws UtilException
    {
        // Called under the connection lock by takeReplyChannel. The packets keep their order, so
        // this reply can still be read after another request is sent.
        while (!lastPacketRead)
            buffered.add(readPacket());
    }

    /** Drops the rest of this reply, reading it off the socket if needed. */
    public void discardRest() throws UtilException
    {
        while (!lastPacketRead)
            readPacket();
        startReply();
        // startReply empties what is held. Setting this again leaves nothing to read until the
        // next startReply.
        lastPacketRead = true;
    }

    private byte[] readPacket() throws UtilException
    {
        try
        {
            // The header is type, status, a big-endian length (as DataInputStream reads it), then
            // four bytes that are skipped. The length counts the 8 header bytes, so 4096 gives
            // 4088 data bytes.
            in.readUnsignedByte();
            int status = in.readUnsignedByte();
            byte[] b = new byte[in.readUnsignedShort() - 8];
            in.readInt();
            in.readFully(b);
            // Status bit 1 marks the last packet of the message. From here the reply channel is
            // free for another request.
            if ((status & 1) != 0)
            {
                lastPacketRead = true;
                conn.releaseReplyChannel(this);
            }
            return b;
        }
        catch (IOException e)
        {
            throw new UtilException(1001, e.getMessage());
        }
    }

    private void need() throws UtilException
    {
        // This is a loop because a packet may hold no data. Buffered packets come before the
        // socket, keeping the order they were sent in.
        while (pos == packet.length)
        {
            if (!buffered.isEmpty())
                packet = buffered.poll();
            else if (!lastPacketRead)
                packet = readPacket();
            else
                throw new UtilException(1001, "end of reply");
            pos = 0;
        }
    }

    public byte readInt8() throws UtilException
    {
        need();
        return packet[pos++];
    }

    public short readUnsignedInt8() throws UtilException
    {
        return (short) (readInt8() & 0xFF);
    }

    public short readInt16() throws UtilException
    {
        // Java evaluates the left operand first, so the first byte read is the low byte. Splitting
        // this expression into two statements could swap them.
        return (short) (readUnsignedInt8() | readUnsignedInt8() << 8);
    }

    public int readUnsignedInt16() throws UtilException
    {
        return readInt16() & 0xFFFF;
    }

    public int readInt32() throws UtilException
    {
        return readUnsignedInt16() | readUnsignedInt16() << 16;
    }

    public long readInt64() throws UtilException
    {
        // The low half is masked so its sign does not spread into the high 32 bits.
        return (readInt32() & 0xFFFFFFFFL) | (long) readInt32() << 32;
    }

    public void readBytes(byte[] b, int offset, int length) throws UtilException
    {
        while (length > 0)
        {
            // need() leaves at least one byte in the packet, so n is at least 1 and the loop ends.
            // A length of 0 reads nothing.
            int n = getArrayOfBytes(b, offset, length);
            offset += n;
            length -= n;
        }
    }

    /** Reads at most length bytes, at least one; returns the number read. */
    public int getArrayOfBytes(byte[] b, int offset, int length) throws UtilException
    {
        need();
        int n = Math.min(length, packet.length - pos);
        System.arraycopy(packet, pos, b, offset, n);
        pos += n;
        return n;
    }

    public void readAndDiscardBytes(int length) throws UtilException
    {
        readBytes(new byte[length], 0, length);
    }

    /** length characters of UCS-2. */
    public String readUCS2(int length) throws UtilException
    {
        // Reads 2 * length bytes, one 16-bit unit per char.
        char[] c = new char[length];
        for (int i = 0; i < length; i++)
            c[i] = (char) readInt16();
        return new String(c);
    }

    /** The next length bytes as a stream, read now. */
    public InputStream getInputStream(int length, boolean isNText) throws UtilException
    {
        byte[] b = new byte[length];
        readBytes(b, 0, length);
        return new ByteArrayInputStream(b);
    }
}
