package com.lansadex.jdbc.base;

import java.sql.SQLException;

/*******************************
BaseImplResultSetService
base of the client-side services that read from another (sub) impl result set
********************************/
public abstract class BaseImplResultSetService extends BaseImplResultSet
{
	protected BaseColumns columns;
	protected BaseImplResultSet subImplResultSet;

	/*
	attaches the set-up sub result set and its columns, then lets the service read ahead
	*/
	public void setup(BaseImplStatement implStatement, BaseImplResultSet subImplResultSet, BaseColumns columns) throws SQLException
	{
		setImplStatement(implStatement);
		// This service reports its warnings through the sub result set's warnings object.
		setWarnings(subImplResultSet.warnings);
		this.subImplResultSet = subImplResultSet;
		this.columns = columns;
		// Called last because it may read from subImplResultSet and columns, which must already be
		// set.
		postSetupInitialize();
	}

	public BaseData getData(int column, int type) throws SQLException
	{
		// Column values come straight from the sub result set.
		return subImplResultSet.getData(column, type);
	}

	public void close() throws SQLException
	{
		// The sub result set is closed first, then this one.
		subImplResultSet.close();
		super.close();
	}
}
