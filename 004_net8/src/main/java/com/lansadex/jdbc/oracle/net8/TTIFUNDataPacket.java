package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * A function call. Request: 03, FUNCode, sequence number (1 byte, counts the calls of the
 * connection), then the body of streamOut.
 * Reply (proposed layout; the stand-in server answers the same): messages, each a code byte and its
 * body, up to and including the status message:
 *   08  return parameters: exactly the bytes streamIn reads;
 *   04  status, ends the reply: B4 rowsProcessed, B2 returnCode (0 = success, 1403 = no more rows,
 *       else the ORA error number), B2 iteration in error, B2 cursor id, B2 error position, and
 *       when returnCode != 0 the message text as CLR ("ORA-01403: no data found");
 *   other codes (06 RXH, 07 RXD) go to reply() of the function that expects them.
 * A returnCode other than 0 and 1403 is thrown as an SQLException with the text and the ORA number
 * as vendor code.
 */
public abstract class TTIFUNDataPacket extends TTIDataPacket {
    protected int FUNCode;
    public int rowsProcessed;
    public int returnCode;
    public String message;

    public TTIFUNDataPacket() {
    }

    @Override
    protected void writeCode(OracleDataConsumer writer) throws UtilException {
        writer.writeByte((byte) TTCCode);
        writer.writeByte((byte) FUNCode);
        // Incremented before it is written, so the first call sends 1; the cast keeps the low
        // byte, so the 256th call sends 0.
        writer.writeByte((byte) ++writer.sequence);
    }

    @Override
    public void call(OracleNet8Communication comm) throws UtilException, SQLException {
        super.call(comm);
        // 1403 only means no more rows. 1017 maps to SQLState 28000, every other code to HY000.
        if (returnCode != 0 && returnCode != 1403)
            throw comm.exceptions.getException(message, returnCode == 1017 ? "28000" : "HY000", returnCode);
    }

    @Override
    protected void readReply(OracleDataProvider reader) throws UtilException, SQLException {
        // Messages other than 08 and the closing 04 go to reply(); the status body follows the 04.
        for (int code; (code = reader.readByte()) != 4; ) {
            if (code == 8)
                streamIn(reader);
            else
                reply(code, reader);
        }
        rowsProcessed = reader.readB4();
        returnCode = reader.readB2();
        // Iteration in error, cursor id and error position are read and dropped.
        reader.readB2();
        reader.readB2();
        reader.readB2();
        // Cleared so a reused packet keeps no text from an earlier call.
        message = null;
        if (returnCode != 0) {
            byte[] text = reader.readCLR(256);
            message = reader.getTransliterator().decode(text, 0, text.length);
        }
    }

    /** A message other than 08 and 04 in the reply. */
    protected void reply(int code, OracleDataProvider reader) throws UtilException, SQLException {
        throw new UtilException(7003);
    }
}
