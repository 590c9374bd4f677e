package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.SQLException;

/**
 * A statement with parameters: prepared on its first execute by sp_prepexec, then run by
 * sp_execute with the handle, released by sp_unprepare. sp_executesql serves when the statement is
 * not prepared, for the sets of a batch before there is a handle, and when the parameter
 * definition differs from the prepared one.
 */
public class TDSRPCNonCursorExecuteRequest extends TDSRPCExecuteRequest
{
    private final boolean isPrepared;
    /**
     * One output parameter kept across executes. sp_prepexec writes the prepared handle into its
     * data, and 0 means not prepared.
     */
    private final TDSRPCParameter handle = new TDSRPCParameter(4, null, true);
    private String preparedDeclarations;
    private boolean handlePending;

    public TDSRPCNonCursorExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, boolean isPrepared)
    {
        super(conn, reader, writer);
        this.isPrepared = isPrepared;
    }

    /** In an RPC the statement's own update count comes in a DONEINPROC too: none is dropped as a trigger's. */
    public void setFilterTriggerResults(boolean filter)
    {
        super.setFilterTriggerResults(false);
    }

    /** The handle comes at the end of the sp_prepexec reply, so what the statement left unread is read first. */
    private int handle() throws SQLException
    {
        if (handlePending)
        {
            handlePending = false;
            try
            {
                // Server errors in that remainder are not thrown here: they are dropped with it.
                processReply(2, null);
            }
            catch (SQLException e)
            {
            }
        }
        return handle.data.getIntegerNoConvert();
    }

    public void execute(BaseWarnings warnings) throws SQLException
    {
        // Runs before the new execute sends anything, so addRPC sees the handle from the previous
        // sp_prepexec.
        handle();
        super.execute(warnings);
    }

    protected void addRPC(boolean single) throws SQLException
    {
        String declarations = declarations();
        int h = handle.data.getIntegerNoConvert();
        // sp_execute is used only while the parameter definition matches the prepared one. A
        // string grown past 4000 characters turns nvarchar(4000) into ntext and goes by
        // sp_executesql.
        if (isPrepared && h != 0 && declarations.equals(preparedDeclarations))
        {
            addRPCToBatch("sp_execute", 0);
            addRPCParameter(new TDSRPCParameter(4, h, false));
        }
        else if (isPrepared && h == 0 && single)
        {
            // sp_prepexec is used only for a single set. The sets of a batch have no handle until
            // the reply is read, so they go by sp_executesql.
            addRPCToBatch("sp_prepexec", 0);
            addRPCParameter(handle);
            // The definition is recorded with the prepare so later executes can be compared with
            // it.
            addRPCParameter(new TDSRPCParameter(10, preparedDeclarations = declarations, false));
            addRPCParameter(new TDSRPCParameter(10, sql, false));
            handlePending = true;
        }
        else
        {
            addRPCToBatch("sp_executesql", 0);
            addRPCParameter(new TDSRPCParameter(10, sql, false));
            addRPCParameter(new TDSRPCParameter(10, declarations, false));
        }
        addUserParametersToRPC();
    }

    public void unprepare(BaseWarnings warnings) throws SQLException
    {
        int h = handle();
        if (h == 0)
            return;
        // Cleared before sp_unprepare is sent, so a failure does not leave a released handle in
        // use and the next execute prepares anew.
        handle.data.setNull(4);
        addRPCToBatch("sp_unprepare", 0);
        addRPCParameter(new TDSRPCParameter(4, h, false));
        submitRequest();
        processReply(2, warnings);
    }
}
