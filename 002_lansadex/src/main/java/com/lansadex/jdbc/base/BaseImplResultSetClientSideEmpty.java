package com.lansadex.jdbc.base;

/*******************************
BaseImplResultSetClientSideEmpty
used for statements that dont return a resultset
********************************/

public class BaseImplResultSetClientSideEmpty extends BaseImplResultSet
{
	private static String footprint="$Revision:   3.0.5.0  $";

	/*
	creates a result set without rows
	*/
	public BaseImplResultSetClientSideEmpty()
	{
		cursorPosition = 0;
		// Max 0 means no record set. next() moves to 1 and returns false, and relative() throws.
		maxCursorPosition = 0;
	}

	/*
	nothing to release
	*/
	public void close()
	{
	}


	public BaseData getData(int column, int type)
	{
		// No rows exist, so no data is ever returned.
		return null;
	}
}
