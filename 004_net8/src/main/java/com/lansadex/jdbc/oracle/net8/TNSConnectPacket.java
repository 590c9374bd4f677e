package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TNS CONNECT and the server's answer (proposed layout; the stand-in server reads and answers the
 * same). All numbers big-endian.
 * CONNECT, packet type 1, offsets from the packet start: 8 B2 version 0x0136, 10 B2 lowest
 * compatible version 0x012C, 12 B2 service options 0, 14 B2 SDU 0x0800, 16 B2 TDU 0x7FFF, 18 B2 NT
 * characteristics 0, 20 B2 line turnaround 0, 22 B2 value of one 0x0001, 24 B2 connect data length,
 * 26 B2 connect data offset 58, 28 B4 max receivable data 0, 32 connect flags 00 00, 34..57 zero,
 * 58 the connect data in ASCII, all in this one packet:
 * (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=p))(CONNECT_DATA=(SID=s) or (SERVICE_NAME=n)
 * [(SERVER=DEDICATED|SHARED)](CID=(PROGRAM=p)(HOST=h)(USER=u))))
 * Answers:
 * ACCEPT, packet type 2, body: B2 version, B2 service options, B2 SDU, B2 TDU, B2 value of one,
 * B2 accept data length 0, B2 accept data offset 32, flags 00 00, 8 zero bytes. The SDU is the
 * largest packet the client sends from then on (the packets of a reply may be up to 2019 bytes).
 * REFUSE, packet type 4, body: user reason (1), system reason (1), B2 data length, data, e.g.
 * "(DESCRIPTION=(ERR=12505))" for an unknown SID, "(DESCRIPTION=(ERR=12514))" for an unknown
 * service name. The client reports it as an SQLException, SQLState 08001, vendor code = the ERR.
 */
public class TNSConnectPacket {

    public static void connect(OracleNet8Communication comm, String address, String descriptor)
        throws UtilException, SQLException {
        byte[] data = descriptor.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // Packet offsets 8..57: the ten B2 fields fill 8..27 and the rest stays zero, so the
        // connect data starts at 58 as the last field says.
        byte[] h = new byte[50];
        int[] fields = {0x0136, 0x012C, 0, 0x0800, 0x7FFF, 0, 0, 1, data.length, 58};
        for (int i = 0; i < fields.length; i++) {
            h[2 * i] = (byte) (fields[i] >> 8);
            h[2 * i + 1] = (byte) fields[i];
        }
        OracleDataConsumer writer = comm.getWriter();
        // Type 1 before the first write: no data flag bytes are reserved, so h starts right after
        // the 8-byte header.
        writer.setNSPTPacketType(1);
        writer.writeBytes(h, 0, h.length);
        writer.writeBytes(data, 0, data.length);
        writer.flush();
        // Back to DATA for every later write.
        writer.setNSPTPacketType(6);

        OracleDataProvider reader = comm.getReader();
        reader.receive();
        if (reader.currentNSPTPacketType == 2) {
            // Version and service options are skipped; the SDU that follows is read unsigned.
            reader.readInt16BIG();
            reader.readInt16BIG();
            // Every packet the writer starts from now on is this size.
            comm.maxPacketSize = reader.readInt16BIG() & 0xFFFF;
            reader.notifyLastPacket();
            return;
        }
        // Any other packet type also ends in the exception, with empty text and vendor code 0.
        String text = "";
        if (reader.currentNSPTPacketType == 4) {
            reader.skipBytes(2);
            text = reader.readString(reader.readInt16BIG());
        }
        // Example: (DESCRIPTION=(ERR=12505)) yields vendor code 12505.
        Matcher m = Pattern.compile("ERR=(\\d+)").matcher(text);
        throw comm.exceptions.getException(7002, new String[] {address, text}, "08001",
            m.find() ? Integer.parseInt(m.group(1)) : 0);
    }
}
