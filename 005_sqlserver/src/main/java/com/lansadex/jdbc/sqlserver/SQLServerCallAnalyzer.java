/*
 * Works out the native types of a stored procedure call's output and return parameters.
 * describeOutputParams runs a token state machine over the formatted SQL. The state machine builds
 * procedure names, counts parameter positions in nextParamOrdinal, and for each named procedure
 * runs sp_sproc_columns. setParamType and skipRow then read that reply row by row, copying the
 * server's type name onto the matching TDSRPCParameter in userParameters. The current describe
 * query is held in the request field and is discarded before a new name starts and when scanning
 * ends.
 */
package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseSQL;
import com.lansadex.jdbc.base.BaseSQLScanner;
import com.lansadex.jdbc.base.BaseSQLToken;
import com.lansadex.jdbc.sqlserver.tds.TDSConnection;
import com.lansadex.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.lansadex.jdbc.sqlserver.tds.TDSRPCParameter;
import com.lansadex.util.UtilVectorUnsynced;

import java.sql.SQLException;

public class SQLServerCallAnalyzer
{
	private static String footprint = "$Revision:   3.5.2.0  $";

	public BaseExceptions exceptions;
	private BaseSQL sql;
	/**
	 * Holds TDSRPCParameter objects indexed by parameter ordinal minus one, since ordinals here
	 * start at 1.
	 */
	UtilVectorUnsynced userParameters;
	boolean ignoreReturnParam;

	TDSConnection conn;
	SQLServerByteOrderedDataReader reader;
	SQLServerByteOrderedDataWriter writer;
	/**
	 * The describe query whose reply rows are still being read, or null when none is pending.
	 */
	TDSExecuteRequest request;

	/**
	 * Compared against integer column 5 of each reply row in setParamType; only SQL_RETURN_VALUE
	 * and SQL_PARAM_TYPE_OUTPUT lead to any change.
	 */
	static final int SQL_PARAM_TYPE_UNKNOWN = 0;
	static final int SQL_PARAM_TYPE_INPUT = 1;
	static final int SQL_PARAM_TYPE_OUTPUT = 2;
	static final int SQL_RESULT_COL = 3;
	static final int SQL_PARAM_OUTPUT = 4;
	static final int SQL_RETURN_VALUE = 5;

	public SQLServerCallAnalyzer(BaseExceptions exceptions, TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer, BaseSQL sql, UtilVectorUnsynced userParameters, boolean ignoreReturnParam)
	{
		this.exceptions = exceptions;
		this.conn = conn;
		this.reader = reader;
		this.writer = writer;
		this.sql = sql;
		this.userParameters = userParameters;
		this.ignoreReturnParam = ignoreReturnParam;
	}

	protected void describeOutputParams() throws SQLException
	{
		String procName = "";
		try
		{
			int currentState = 1;
			BaseSQLScanner scanner = new BaseSQLScanner();
			BaseSQLToken sqlt;
			// Action 10 has no case in the action switch below, so it means do nothing for this
			// token.
			int action = 10;
			// Running 1-based ordinal of the parameter being described; setParamType(n) updates
			// userParameters entry n-1.
			int nextParamOrdinal = 0;
			// Set to 1 once a return-value assignment is seen, so the first reply row is mapped to
			// a parameter instead of skipped.
			int expectingParamPos = 0;
			scanner.setup(sql.getFormatted(), '\'', '\"');

			// State machine over the scanned tokens; state 11 aborts, state 12 is done.
			while (currentState != 12 && currentState != 11)
			{
				sqlt = scanner.getNextToken();

				// Type-17 tokens are dropped without touching state or action.
				if (sqlt.type == 17) continue;

				switch (currentState)
				{
					case 1:
						if (sqlt.type == 9 && (sqlt.value.equalsIgnoreCase("execute") || sqlt.value.equalsIgnoreCase("exec")))
						{
							action = 1;
							currentState = 2;
						}
						else if (sqlt.type == 9 && sqlt.value.equalsIgnoreCase("dd_exec"))
						{
							// A dd_exec keyword is treated exactly like exec.
							sqlt.value = "exec";
							action = 1;
							currentState = 2;
						}
						else if (sqlt.type == 8)
						{
							// Type-8 tokens seen before any exec keyword still advance the
							// ordinal, so later parameters keep their positions in userParameters.
							action = 5;
							currentState = 1;
						}
						else
						{
							action = 10;
							currentState = 1;
						}
						break;
					// end state 1
					case 2:
						if (sqlt.type == 9 || sqlt.type == 4)
						{
							action = 8;
							currentState = 5;
						}
						else if (sqlt.type == 8)
						{
							// Unless ignoreReturnParam is set, the return slot takes ordinal 1 via
							// action 6, and state 3 then requires a type-7 token.
							action = 6;
							currentState = 3;
						}
						else
						{
							action = 10;
							currentState = 11;
						}
						break;
					// end state 2
					case 3:
						if (sqlt.type == 7)
						{
							action = 10;
							currentState = 4;
						}
						else
						{
							action = 10;
							currentState = 11;
						}
						break;
					// end state 3
					case 4:
						if (sqlt.type == 9 || sqlt.type == 4)
						{
							action = 8;
							currentState = 5;
						}
						else
						{
							action = 10;
							currentState = 11;
						}
						break;
					// end state 4
					case 5:
						if (sqlt.type == 6)
						{
							action = 3;
							currentState = 12;
						}
						else if (sqlt.type == 9 && (sqlt.value.equalsIgnoreCase("execute") || sqlt.value.equalsIgnoreCase("exec")))
						{
							action = 2;
							currentState = 2;
						}
						else if (sqlt.type == 5)
						{
							action = 8;
							currentState = 6;
						}
						else if (sqlt.type == 15)
						{
							action = 8;
							currentState = 7;
						}
						else if (sqlt.type == 8)
						{
							action = 4;
							currentState = 9;
						}
						else
						{
							action = 3;
							currentState = 10;
						}
						break;
					// end state 5
					case 6:
						if (sqlt.type == 9 || sqlt.type == 4)
						{
							action = 8;
							currentState = 5;
						}
						else if (sqlt.type == 5)
						{
							action = 8;
							currentState = 6;
						}
						else
						{
							action = 10;
							currentState = 11;
						}
						break;
					// end state 6
					case 7:
						if (sqlt.type == 16)
						{
							action = 7;
							currentState = 8;
						}
						else
						{
							action = 10;
							currentState = 11;
						}
						break;
					// end state 7
					case 8:
						if (sqlt.type == 6)
						{
							action = 3;
							currentState = 12;
						}
						else if (sqlt.type == 9 && (sqlt.value.equalsIgnoreCase("execute") || sqlt.value.equalsIgnoreCase("exec")))
						{
							action = 2;
							currentState = 2;
						}
						else if (sqlt.type == 8)
						{
							action = 4;
							currentState = 9;
						}
						else
						{
							action = 3;
							currentState = 10;
						}
						break;
					// end state 8
					case 9:
						if (sqlt.type == 6)
						{
							action = 10;
							currentState = 12;
						}
						else if (sqlt.type == 9 && (sqlt.value.equalsIgnoreCase("execute") || sqlt.value.equalsIgnoreCase("exec")))
						{
							action = 1;
							currentState = 2;
						}
						else
						{
							action = 10;
							currentState = 10;
						}
						break;
					// end state 9
					case 10:
						if (sqlt.type == 6)
						{
							action = 10;
							currentState = 12;
						}
						else if (sqlt.type == 9 && (sqlt.value.equalsIgnoreCase("execute") || sqlt.value.equalsIgnoreCase("exec")))
						{
							action = 1;
							currentState = 2;
						}
						else if (sqlt.type == 8)
						{
							action = 9;
							currentState = 9;
						}
						else
						{
							action = 10;
							currentState = 10;
						}
						break;
					// end state 10
				}
				// Actions 2, 3 and 4 each send one describe query for the name built so far.
				// Actions 1 and 2 then reset the name so a following exec starts fresh.
				switch (action)
				{
					case 1:
						// clear proc name
						procName = "";
						expectingParamPos = 0;
						if (request != null)
						{
							request.discardReplyBytes();
							request = null;
						}
						break;
					case 2:
						// queryBackendForParameterInfo
						queryBackendForParamDescriptions(procName);
						// The first reply row is consumed here: it fills the return parameter only
						// when one was counted and return parameters are not ignored, otherwise it
						// is skipped.
						if (ignoreReturnParam || expectingParamPos == 0)
							skipRow();
						else
							setParamType(nextParamOrdinal);
						procName = "";
						expectingParamPos = 0;
						if (request != null)
						{
							request.discardReplyBytes();
							request = null;
						}
						break;
					case 3:
						// queryBackendForParameterInfo()
						queryBackendForParamDescriptions(procName);
						if (ignoreReturnParam || expectingParamPos == 0)
							skipRow();
						else
							setParamType(nextParamOrdinal);
						break;
					case 4:
						queryBackendForParamDescriptions(procName);
						if (ignoreReturnParam || expectingParamPos == 0)
							skipRow();
						else
							setParamType(nextParamOrdinal);
						// Example with ignoreReturnParam false: a type-8 token after the name
						// arrives with ordinal 1 from action 6. Row one goes to entry 0, then the
						// ordinal becomes 2 and row two goes to entry 1.
						nextParamOrdinal++;
						setParamType(nextParamOrdinal);
						break;
					case 5:
						nextParamOrdinal++;
						break;
					case 6:
						// start of return value assignment
						if (!ignoreReturnParam) nextParamOrdinal++;
						expectingParamPos = 1;
						break;
					case 7:
						// get number...check its formatting...build proc name
						try
						{
							// The parse only checks that the token is numeric; the digits are
							// appended as text, and a non-numeric value overrides the state just
							// set and ends the loop in state 11.
							Integer.parseInt(sqlt.value);
							procName = procName + sqlt.value;
						}
						catch (Exception e)
						{
							currentState = 11;
						}
						break;
					case 8:
						//build proc name
						procName = procName + sqlt.value;
						break;
					case 9:
						// Used from state 10 after a query has already been sent, so each further
						// type-8 token reads the next reply row for the next ordinal.
						nextParamOrdinal++;
						setParamType(nextParamOrdinal);
						break;
				}
			}
			// Discards the unread rest of the last describe reply, so the request is not left
			// pending after the method returns.
			if (request != null)
			{
				request.discardReplyBytes();
				request = null;
			}
		}
		catch (SQLException e)
		{
			String[] args = { procName };
			// Any failure is reported as error 7021 with procName as its argument; that name may
			// be partial or empty, depending on how far scanning got.
			throw exceptions.getException(e, 0, 7021, args);
		}
	}
	private void queryBackendForParamDescriptions(String procName) throws SQLException
	{
		request = new TDSExecuteRequest(conn, reader, writer);
		// Single quotes in the name are doubled so it stays one string literal; for example, o'x
		// is sent as 'o''x'.
		request.setSQL("sp_sproc_columns @procedure_name = \'" + procName.replace("'", "''") + "\'");
		request.submitRequest();
		// Starts reading the reply; its rows are then pulled one at a time by skipRow and
		// setParamType.
		request.processReply(1, null);
	}
	private void skipRow() throws SQLException
	{
		// skip this row
		request.getRow(null);
	}
	private void setParamType(int paramNumber) throws SQLException
	{
		// When getRow returns false no row is left, and the parameter keeps whatever type it had.
		if (request.getRow(null))
		{
			request.getColumnDataForRow(7, 10);
			int columnType = request.getColumn(5).data.getIntegerNoConvert();
			// Only rows typed as return value or output copy column 7 onto the parameter; input
			// rows are read and passed over.
			if ((columnType == SQL_RETURN_VALUE) || (columnType == SQL_PARAM_TYPE_OUTPUT))
				((TDSRPCParameter) userParameters.get(paramNumber - 1)).serverReportedNativeType = request.getColumn(7).data.getStringNoConvert();
		}
	}
	class ParameterInfo
	{
		public boolean returnParameter;
		public String nativeTypeName;
		public int callOrdinal;
		public String callName;
		public ParameterInfo(boolean returnParameter, String nativeTypeName, int callOrdinal, String callName)
		{
			this.returnParameter = returnParameter;
			this.nativeTypeName = nativeTypeName;
			this.callOrdinal = callOrdinal;
			this.callName = callName;
		}
	}
}
