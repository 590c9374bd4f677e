package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

/**
 * A procedure call sent as an RPC named after the procedure. A return-status marker is not sent:
 * its value comes as RETURNSTATUS.
 */
public class TDSRPCCallRequest extends TDSRPCExecuteRequest
{
    private final String procName;

    public TDSRPCCallRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, String procName, boolean procHasReturnParam)
    {
        super(conn, reader, writer);
        this.procName = procName;
        // With a return parameter, JDBC parameter 1 receives RETURNSTATUS and is not sent, so the
        // sent ones start at 2.
        firstUserParameter = procHasReturnParam ? 2 : 1;
    }

    protected void addRPC(boolean single)
    {
        // Every parameter set calls the procedure by name, so single makes no difference here.
        addRPCToBatch(procName, 0);
        addUserParametersToRPC();
    }
}
