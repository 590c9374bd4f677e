/*
 * Sends a transaction start or end call keyed by an Xid, and reads back a return code plus a
 * context byte array. setInfo must run before streamOut, since streamOut dereferences xid. For any
 * operation other than 1, streamOut also sends the context kept from an earlier streamIn, so that
 * context must already exist. streamIn stores the return code in xaRet and replaces context with
 * the bytes received, which getContext then returns.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

import javax.transaction.xa.Xid;

public class TTIFUN_OJTASTARTEND extends TTIFUNDataPacket {
    private static String footprint;
    private byte operation;
    private byte[] context;
    private Xid xid;
    /**
     * Holds -1 until a reply has been read.
     */
    public int xaRet;
    private int timeout;
    private int flags;

    public TTIFUN_OJTASTARTEND() {
        this.xaRet = -1;
        this.timeout = 60;
        this.TTCCode = 3;
        this.FUNCode = 103;
    }

    public void setInfo(final byte operation, final int timeout, final int flags, final Xid xid) {
        this.operation = operation;
        this.timeout = timeout;
        this.flags = flags;
        this.xid = xid;
    }

    public byte[] getContext() {
        return this.context;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        boolean sendContext = false;
        oracleDataConsumer.writeB2(this.operation);
        // Operation 1 sends no context: a zero flag and a zero length, with no context bytes
        // later.
        if (this.operation == 1) {
            oracleDataConsumer.writeByte((byte)0);
            oracleDataConsumer.writeB4(0);
        }
        else {
            oracleDataConsumer.writeByte((byte)1);
            oracleDataConsumer.writeB4(this.context.length);
            sendContext = true;
        }
        oracleDataConsumer.writeB4(this.xid.getFormatId());
        final byte[] globalTransactionId = this.xid.getGlobalTransactionId();
        byte[] gtrid = null;
        // Transaction ids shorter than 64 bytes are zero-padded to 64, and longer ones are sent as
        // they are. For example, a 10-byte id goes out as 64 bytes with 54 trailing zeros; the
        // branch qualifier below is handled the same way.
        if (globalTransactionId.length < 64) {
            gtrid = new byte[64];
            System.arraycopy(globalTransactionId, 0, gtrid, 0, globalTransactionId.length);
        }
        else {
            gtrid = globalTransactionId;
        }
        final byte[] branchQualifier = this.xid.getBranchQualifier();
        byte[] bqual = null;
        if (branchQualifier.length < 64) {
            bqual = new byte[64];
            System.arraycopy(branchQualifier, 0, bqual, 0, branchQualifier.length);
        }
        else {
            bqual = branchQualifier;
        }
        oracleDataConsumer.writeB4(gtrid.length);
        oracleDataConsumer.writeB4(bqual.length);
        oracleDataConsumer.writeByte((byte)1);
        // The combined length comes before flags and timeout; with two padded ids it is 128.
        oracleDataConsumer.writeB4(gtrid.length + bqual.length);
        oracleDataConsumer.writeB4(this.flags);
        oracleDataConsumer.writeB4(this.timeout);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeByte((byte)1);
        oracleDataConsumer.writeByte((byte)1);
        // The payloads follow the header in order: the context if it was announced, then the
        // transaction id, then the branch qualifier.
        if (sendContext) {
            oracleDataConsumer.writeBytes(this.context, 0, this.context.length);
        }
        oracleDataConsumer.writeBytes(gtrid, 0, gtrid.length);
        oracleDataConsumer.writeBytes(bqual, 0, bqual.length);
        oracleDataConsumer.writeByte((byte)0);
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        this.xaRet = oracleDataProvider.readB4();
        final int contextLength = oracleDataProvider.readB4();
        // A zero length leaves an empty context array, which a later non-1 operation would send as
        // zero bytes.
        this.context = new byte[contextLength];
        oracleDataProvider.readBytes(this.context, 0, contextLength);
    }

    static {
        TTIFUN_OJTASTARTEND.footprint = "$Revision:   1.1.1.0  $";
    }
}
