package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * A transaction-manager request (message type 14): USHORT request type, US_VARBYTE branch.
 * TM_PROPAGATE_XACT (1) enlists the session in the branch, or with an empty branch defects it.
 * The XA requests prepare, commit or roll back a branch (a prepared one in two phases, else in
 * one), or list the prepared branches as rows of one binary column (recover). The reply's return
 * status is the XA result: XA_OK, XA_RDONLY or an XAException error code.
 */
public class TDSDTCRequest extends TDSRequest
{
    public static final int PROPAGATE = 1, PREPARE = 20, COMMIT = 21, ROLLBACK = 22, RECOVER = 23;
    private int type;
    private byte[] branch;

    public TDSDTCRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 14);
    }

    /** Sends the request and reads its reply up to the rows (RECOVER) or to the end; gives the XA result. */
    public int execute(int type, byte[] branch) throws SQLException
    {
        this.type = type;
        this.branch = branch;
        // A reply without RETURNSTATUS leaves 0, which is XA_OK.
        returnStatus = 0;
        submitRequest();
        // RECOVER stops at the row result so the caller reads the prepared branches with getRow.
        // The other requests read to the end, where server errors are thrown.
        processReply(type == RECOVER ? 1 : 2, null);
        return returnStatus;
    }

    protected void writeRequest() throws UtilException
    {
        writer.writeInt16(type);
        // The branch must not be null. An empty one goes as length 0, which for PROPAGATE defects
        // the session.
        writer.writeInt16(branch.length);
        for (int i = 0; i < branch.length; i++)
            writer.writeInt8(branch[i]);
    }
}
