package com.lansadex.jdbc.sqlserver;

import com.lansadex.util.UtilException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a TDS message little-endian and cuts it into packets of the negotiated size. One writer
 * is shared by all statements of a connection; a message is written under the connection lock.
 */
public final class SQLServerByteOrderedDataWriter
{
    private final OutputStream out;
    private byte[] packet = new byte[4096];
    /**
     * The first 8 bytes of each packet are the header, which flush fills in.
     */
    private int pos = 8;
    private int packetId = 1;
    int messageType;

    public SQLServerByteOrderedDataWriter(OutputStream out)
    {
        this.out = out;
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }

    /** Takes effect at once; called between messages. */
    public void setPacketSize(int size)
    {
        packet = new byte[size];
    }

    public void writeInt8(byte b) throws UtilException
    {
        // A full packet goes out before the byte, marked not last, so a message can span any
        // number of packets.
        if (pos == packet.length)
            flush(false);
        packet[pos++] = b;
    }

    public void writeInt16(int v) throws UtilException
    {
        writeInt8((byte) v);
        writeInt8((byte) (v >> 8));
    }

    public void writeInt32(int v) throws UtilException
    {
        writeInt16(v);
        writeInt16(v >> 16);
    }

    public void writeStringAsUCS2(String s) throws UtilException
    {
        for (int i = 0; i < s.length(); i++)
            writeInt16(s.charAt(i));
    }

    /** Sends the last packet of the message, marked end of message. */
    public void send() throws UtilException
    {
        // With nothing written since the last message, this sends the 8-byte header alone, as an
        // Attention needs.
        flush(true);
    }

    private void flush(boolean last) throws UtilException
    {
        packet[0] = (byte) messageType;
        // Status 1 means end of message. The length in bytes 2 and 3 is big-endian and counts the
        // header, so a packet with 100 data bytes says 108.
        packet[1] = (byte) (last ? 1 : 0);
        packet[2] = (byte) (pos >> 8);
        packet[3] = (byte) pos;
        // The byte cast wraps the id after 255; it restarts at 1 with each message.
        packet[6] = (byte) packetId++;
        try
        {
            out.write(packet, 0, pos);
            if (last)
                out.flush();
        }
        catch (IOException e)
        {
            throw new UtilException(1001, e.getMessage());
        }
        finally
        {
            // Reset even when the write fails, so the next message does not start after stale
            // bytes.
            pos = 8;
            if (last)
                packetId = 1;
        }
    }
}
