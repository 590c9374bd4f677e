package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writer counterpart of OracleDataProvider: the same encodings, cut into TNS packets of at most
 * comm.maxPacketSize bytes. A packet is `[length BE 2][00 00][type][00][00 00]` and the body; the
 * body of a DATA packet (type 6) starts with the two data flag bytes 00 00. flush() sends the
 * last packet of a request.
 */
public class OracleDataConsumer
{
  private OracleNet8Communication comm;
  private OutputStream out;
  private byte[] buf;
  private int pos;                  // 0: no packet started
  private int packetType = 6;
  private byte[] one = new byte[1];
  int sequence;                     // sequence number of the function calls

  public OracleDataConsumer(OracleNet8Communication comm)
  {
    this.comm = comm;
  }

  public void setNSPTPacketType(int type)
  { packetType = type; }

  public UtilTransliterator getTransliterator()
  { return comm.transliterator; }

  public void writeByte(byte b) throws UtilException
  {
    one[0] = b;
    writeBytes(one, 0, 1);
  }

  public void writeBytes(byte[] b, int offset, int length) throws UtilException
  {
    while (length > 0)
    {
      // A full packet is sent only when more bytes follow, so the last packet of a request, even a
      // full one, waits for flush().
      if (buf != null && pos == buf.length)
        send();
      if (pos == 0)
      {
        // Reallocated when maxPacketSize changes, as it does after an ACCEPT.
        if (buf == null || buf.length != comm.maxPacketSize)
          buf = new byte[comm.maxPacketSize];
        // Bytes 0..7 are the header that send() fills; DATA packets also get the two flag bytes
        // here.
        pos = 8;
        if (packetType == 6)
        { buf[8] = buf[9] = 0; pos = 10; }
      }
      int n = Math.min(length, buf.length - pos);
      System.arraycopy(b, offset, buf, pos, n);
      pos += n; offset += n; length -= n;
    }
  }

  // B2: length byte 0/1/2, then the magnitude big-endian; 0x80 in the length byte marks a negative value
  public void writeB2(short v) throws UtilException
  {
    // Example: -300 gives 82 01 2C. The int cast makes -32768 come out as 32768, written 82 80 00.
    int a = Math.abs((int) v), sign = v < 0 ? 0x80 : 0;
    if (a == 0)
      writeByte((byte) 0);
    else if (a < 256)
    { writeByte((byte) (1 | sign)); writeByte((byte) a); }
    else
    { writeByte((byte) (2 | sign)); writeByte((byte) (a >> 8)); writeByte((byte) a); }
  }

  // B4: length byte 0..4, then that many bytes big-endian; negatives always in 4 bytes
  public void writeB4(int v) throws UtilException
  {
    // Example: 300 gives 02 01 2C, 0 gives 00, -1 gives 04 FF FF FF FF.
    int n = v < 0 ? 4 : v == 0 ? 0 : v < 0x100 ? 1 : v < 0x10000 ? 2 : v < 0x1000000 ? 3 : 4;
    writeByte((byte) n);
    for (int i = n - 1; i >= 0; i--)
      writeByte((byte) (v >> (8 * i)));
  }

  public void writeBoolean(boolean b) throws UtilException
  { writeByte((byte) (b ? 1 : 0)); }

  // CLR: 00 for an empty value, [len][bytes] up to 252 bytes, else FE, chunks [n][n bytes] of at most 252, 00
  public void writeCLR(byte[] b, int offset, int length) throws UtilException
  {
    // Up to 252 bytes take a one-byte length; 300 bytes become FE FC, 252 bytes, 30, 48 bytes, 00.
    if (length < 253)
    {
      writeByte((byte) length);
      writeBytes(b, offset, length);
    }
    else
      writeCLR(new ByteArrayInputStream(b, offset, length));
  }

  // always the chunked form, since the length is not known in advance
  public void writeCLR(InputStream in) throws UtilException
  {
    byte[] chunk = new byte[252];
    writeByte((byte) 0xFE);
    try
    {
      // readNBytes returns 0 only at end of stream; an empty stream gives FE 00.
      for (int n; (n = in.readNBytes(chunk, 0, 252)) > 0; )
      {
        writeByte((byte) n);
        writeBytes(chunk, 0, n);
      }
    }
    catch (IOException e)
    { throw new UtilException(1001, e.getMessage()); }
    writeByte((byte) 0);
  }

  // collects the value and writes it as chunked CLR on flush()
  public OutputStream getCLROutputStream(final OracleDataConsumer writer, int length) throws UtilException
  {
    // Writes go to writer, not this. Each flush() emits one complete value and starts over, so
    // flushing with nothing collected still writes FE 00.
    return new ByteArrayOutputStream(Math.max(length, 32)) {
      public void flush() throws IOException
      {
        try
        { writer.writeCLR(new ByteArrayInputStream(buf, 0, count)); }
        catch (UtilException e)
        { throw new IOException(e); }
        reset();
      }
    };
  }

  // sends the packet being filled; ends a request
  public void flush() throws UtilException
  {
    if (pos > 0)
      send();
  }

  private void send() throws UtilException
  {
    // The length covers the 8 header bytes, so a packet is at most 65535 bytes.
    buf[0] = (byte) (pos >> 8);
    buf[1] = (byte) pos;
    buf[2] = buf[3] = buf[5] = buf[6] = buf[7] = 0;
    buf[4] = (byte) packetType;
    try
    {
      if (out == null)
        out = comm.socket.getOutputStream();
      out.write(buf, 0, pos);
      out.flush();
    }
    catch (IOException e)
    { throw new UtilException(1001, e.getMessage()); }
    // The next write starts a new packet.
    pos = 0;
  }
}
