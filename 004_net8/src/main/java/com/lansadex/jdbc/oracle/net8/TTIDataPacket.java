package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * A TTC message: one code byte, then the body that streamOut writes and streamIn reads. call()
 * sends the message as a request and reads a reply made of the same message (TTIPRO).
 */
public abstract class TTIDataPacket {
    protected int TTCCode;

    public TTIDataPacket() {
    }

    public abstract void streamOut(OracleDataConsumer writer) throws UtilException, SQLException;

    public abstract void streamIn(OracleDataProvider reader) throws UtilException, SQLException;

    protected void writeCode(OracleDataConsumer writer) throws UtilException {
        writer.writeByte((byte) TTCCode);
    }

    public void call(OracleNet8Communication comm) throws UtilException, SQLException {
        OracleDataConsumer writer = comm.getWriter();
        writeCode(writer);
        streamOut(writer);
        writer.flush();
        OracleDataProvider reader = comm.getReader();
        reader.receive();
        reader.skipBytes(2); // data flags of the first packet
        readReply(reader);
        reader.notifyLastPacket();
    }

    protected void readReply(OracleDataProvider reader) throws UtilException, SQLException {
        if (reader.readByte() != TTCCode)
            throw new UtilException(7003);
        streamIn(reader);
    }
}
