package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseParameter;
import com.lansadex.jdbc.base.BaseParameterInfo;
import com.lansadex.jdbc.base.BaseParameters;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.util.UtilVectorUnsynced;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * An RPC request with user parameters: one RPC per parameter set, all in one message. The
 * subclasses say which RPC a set goes as (addRPC).
 */
public class TDSRPCExecuteRequest extends TDSRPCRequest
{
    protected String sql;
    /** The JDBC index of the first parameter sent: 2 when parameter 1 takes the return status. */
    protected int firstUserParameter = 1;
    private int pendingSets;

    protected TDSRPCExecuteRequest()
    {
        super(null, null, null);
    }

    public TDSRPCExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer);
    }

    public void setSQL(String sql)
    {
        this.sql = sql;
    }

    /**
     * One TDSRPCParameter per marker, typed by parameter set 0, whose description also becomes
     * the parameter metadata.
     */
    public void createUserParameters(UtilVectorUnsynced parameterSets, int maxPrecision, boolean sendStringParametersAsUnicode, int receiveStringParameterType) throws SQLException
    {
        baseParamSets = parameterSets;
        this.maxPrecision = maxPrecision;
        this.sendStringParametersAsUnicode = sendStringParametersAsUnicode;
        this.receiveStringParameterType = receiveStringParameterType;
        BaseParameters set = (BaseParameters) parameterSets.elementAt(0);
        for (int i = 1; i <= set.count(); i++)
        {
            BaseParameter in = set.get(i, BaseParameter.DIR_IN), out = set.get(i, BaseParameter.DIR_OUT);
            // Type 0 and no value until set() fills them from set 0. The parameter is an output
            // one when an OUT parameter is registered.
            TDSRPCParameter p = new TDSRPCParameter(0, null, out != null);
            p.unicode = sendStringParametersAsUnicode;
            p.receiveStringParameterType = receiveStringParameterType;
            p.precision = maxPrecision;
            p.set(in, out);
            // Parameters before firstUserParameter (the return status) get metadata but are not
            // sent.
            if (i >= firstUserParameter)
                addUserParameter(p);
            BaseParameterInfo info = new BaseParameterInfo();
            // Same choice as TDSRPCParameter.set: the IN parameter's type unless it is missing or
            // has type 0.
            info.setType((out == null || in != null && in.getType() != 0 ? in : out).sqlType);
            info.mode = out == null ? ParameterMetaData.parameterModeIn : in == null ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeInOut;
            info.nullable = ParameterMetaData.parameterNullableUnknown;
            // The native name is the declaration for set 0's value, so a long string there shows
            // as ntext.
            info.nativeTypeName = p.declaration();
            // setParameterInfo counts from 0.
            set.setParameterInfo(i - 1, info);
        }
    }

    /** The user parameters take the values of parameter set i. */
    protected void setValues(int i) throws SQLException
    {
        BaseParameters set = (BaseParameters) baseParamSets.elementAt(i);
        // userParameters index k holds JDBC parameter k + firstUserParameter: with a return
        // parameter, k = 0 is parameter 2.
        for (int k = 0; k < userParameters.size(); k++)
            ((TDSRPCParameter) userParameters.get(k)).set(set.get(k + firstUserParameter, BaseParameter.DIR_IN),
                set.get(k + firstUserParameter, BaseParameter.DIR_OUT));
    }

    /** The user parameters as a parameter definition: "@P1 int,@P2 nvarchar(4000) output". */
    protected String declarations()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < userParameters.size(); i++)
        {
            TDSRPCParameter p = (TDSRPCParameter) userParameters.get(i);
            // Names count from the first sent parameter, not the JDBC index: with
            // firstUserParameter 2, JDBC parameter 2 is @P1.
            b.append(i == 0 ? "@P" : ",@P").append(i + 1).append(' ').append(p.declaration()).append(p.isOutput ? " output" : "");
        }
        return b.toString();
    }

    /** Makes the RPC for the user parameters' current values the pending one; single: the only set. */
    protected void addRPC(boolean single) throws SQLException
    {
    }

    public void execute(BaseWarnings warnings) throws SQLException
    {
        // All sets go in one message: the first RPC is built here, the others in encodeRPCCall.
        pendingSets = baseParamSets.size();
        setValues(0);
        // single tells addRPC whether other sets follow. TDSRPCNonCursorExecuteRequest prepares
        // only a single set.
        addRPC(pendingSets == 1);
        submitRequest();
    }

    /**
     * submitRequest encodes the pending RPC under the connection lock; the further parameter sets
     * of a batch follow it, each after the 0x80 separator. The last RPC's parameters stay current.
     */
    public void encodeRPCCall(boolean processLast) throws SQLException
    {
        super.encodeRPCCall(processLast);
        int n = pendingSets;
        // Reset before the loop, so an encode without a new execute sends just one RPC.
        pendingSets = 1;
        for (int i = 1; i < n; i++)
        {
            // Sets 1 to n-1 follow in order, each added with single false.
            setValues(i);
            addRPC(false);
            super.encodeRPCCall(false);
        }
    }
}
