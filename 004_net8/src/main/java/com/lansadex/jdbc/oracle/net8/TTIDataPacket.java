package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * A TTC message: one code byte, then the body that streamOut writes and streamIn reads. call()
 * sends the message as a request and reads a reply made of the same message (TTIPRO).
 * Cancel (proposed; the stand-in server answers the same): see cancel().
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
        // Registered only after the request is flushed, so cancel() never puts a break between
        // request packets.
        comm.setRegisteredReader(reader); // a reply is awaited: cancel() may send a break
        boolean drain;
        try {
            reader.receive();
            if (reader.currentNSPTPacketType == 12) // the server answers a break before the reply
                reset(comm, reader);
            reader.skipBytes(2); // data flags of the first packet
            readReply(reader);
            reader.notifyLastPacket();
        } finally {
            // Unregistering and reading outstandingCancel under the lock cancel() uses means no
            // break can be sent once drain is decided.
            synchronized (comm) {
                comm.setRegisteredReader(null);
                drain = comm.outstandingCancel;
            }
        }
        if (drain) { // the break came after the reply: the server answers it now, with ORA-01013
            reader.receive();
            reset(comm, reader);
            reader.empty();
        }
    }

    // the reset marker, then the server's markers are skipped up to the data packet that follows
    private static void reset(OracleNet8Communication comm, OracleDataProvider reader) throws UtilException {
        marker(comm, 2);
        // The server's markers are skipped; the DATA packet after them stays in the reader for the
        // caller.
        do
            reader.receive();
        while (reader.currentNSPTPacketType != 6);
        // Cleared so the next call can be cancelled again.
        comm.outstandingCancel = false;
    }

    // a MARKER packet (type 12), body 01 00 kind: 1 break, 2 reset
    private static void marker(OracleNet8Communication comm, int kind) throws UtilException {
        // Type switch and marker under one lock, so a break from another thread and a reset never
        // mix their packets.
        synchronized (comm) {
            comm.setNSPTPacketType(12);
            comm.getWriter().writeBytes(new byte[] {1, 0, (byte) kind}, 0, 3);
            comm.getWriter().flush();
            comm.setNSPTPacketType(6);
        }
    }

    /**
     * Cancel (from any thread): a break when a call awaits its reply. The server answers with a
     * break marker, waits for the reset marker, sends its own and then the reply, ORA-01013.
     */
    public static void cancel(OracleNet8Communication comm) throws UtilException {
        synchronized (comm) {
            // At most one break per call, and none when no reply is awaited.
            if (comm.getRegisteredReader() != null && !comm.outstandingCancel) {
                marker(comm, 1);
                comm.outstandingCancel = true;
            }
        }
    }

    protected void readReply(OracleDataProvider reader) throws UtilException, SQLException {
        // The reply must start with the request's code, else error 7003.
        if (reader.readByte() != TTCCode)
            throw new UtilException(7003);
        streamIn(reader);
    }
}
