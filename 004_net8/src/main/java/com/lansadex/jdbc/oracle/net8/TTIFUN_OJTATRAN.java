/*
 * Sends a transaction control call for an Xid, carrying a context supplied by the caller, and
 * reads back only a return code into xaRet. setInfo must be called first, because streamOut
 * dereferences xid. The layout follows the start/end packet, except that timeout is written before
 * flags and no trailing byte ends the body.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilException;

import javax.transaction.xa.Xid;

public class TTIFUN_OJTATRAN extends TTIFUNDataPacket {
    private static String footprint;
    private byte operation;
    private byte[] context;
    private Xid xid;
    public int xaRet;
    private int timeout;
    private int flags;

    public TTIFUN_OJTATRAN() {
        this.xaRet = -1;
        this.timeout = 60;
        this.TTCCode = 3;
        this.FUNCode = 104;
    }

    public void setInfo(final byte operation, final int timeout, final int flags, final byte[] context, final Xid xid) {
        this.operation = operation;
        this.timeout = timeout;
        this.flags = flags;
        this.context = context;
        this.xid = xid;
    }

    @Override
    public void streamOut(final OracleDataConsumer oracleDataConsumer) throws UtilException {
        oracleDataConsumer.writeB2(this.operation);
        // Operation 5 always sends flag 0 and length 0, even when a context was given. Other
        // operations send flag 1, with length 0 when context is null.
        if (this.operation == 5) {
            oracleDataConsumer.writeByte((byte)0);
        }
        else {
            oracleDataConsumer.writeByte((byte)1);
        }
        if (this.operation == 5 || this.context == null) {
            oracleDataConsumer.writeB4(0);
        }
        else {
            oracleDataConsumer.writeB4(this.context.length);
        }
        oracleDataConsumer.writeB4(this.xid.getFormatId());
        final byte[] globalTransactionId = this.xid.getGlobalTransactionId();
        byte[] gtrid = null;
        // Ids shorter than 64 bytes are zero-padded to 64, so the lengths written below are never
        // under 64; for example, a 20-byte branch qualifier is sent as 64 bytes.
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
        oracleDataConsumer.writeB4(gtrid.length + bqual.length);
        oracleDataConsumer.writeB4(this.timeout);
        oracleDataConsumer.writeB4(this.flags);
        oracleDataConsumer.writeByte((byte)1);
        // Context bytes follow only under the same condition that produced a nonzero declared
        // length above.
        if (this.operation != 5 && this.context != null) {
            oracleDataConsumer.writeBytes(this.context, 0, this.context.length);
        }
        oracleDataConsumer.writeBytes(gtrid, 0, gtrid.length);
        oracleDataConsumer.writeBytes(bqual, 0, bqual.length);
    }

    @Override
    public void streamIn(final OracleDataProvider oracleDataProvider) throws UtilException {
        // Only the return code is read; the context held here is not changed by the reply.
        this.xaRet = oracleDataProvider.readB4();
    }

    static {
        TTIFUN_OJTATRAN.footprint = "$Revision:   1.1.1.0  $";
    }
}
