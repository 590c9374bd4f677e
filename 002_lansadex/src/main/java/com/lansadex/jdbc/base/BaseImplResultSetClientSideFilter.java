package com.lansadex.jdbc.base;

import java.sql.SQLException;

/*******************************
BaseImplResultSetClientSideFilter
filters the rows of the sub result set on the client side
********************************/
public final class BaseImplResultSetClientSideFilter extends BaseImplResultSetService
{
	private static String footprint="$Revision:   3.1.4.0  $";

	BaseResultSetFilterDescriptor filterDescriptor;
	boolean sendEndOfResultSetNotification = false;

	public void setFilterCriteria(BaseResultSetFilterDescriptor filterDescriptor)
	{
		this.filterDescriptor = filterDescriptor;
	}

	/**
	 * The position is ignored. Each call advances the sub result set to its next matching row, so
	 * only forward movement has meaning.
	 */
	public boolean fetchAtPosition(int position) throws SQLException 
	{
		boolean fetchSuccess = false;
		
		// scroll to the next matching row in the sub result set
		while (subImplResultSet.next())
		{
			// The loop ends with false once the sub result set runs out of rows.
			if (currentSubResultSetRowMatches())
			{
				fetchSuccess = true;
				break;
			}
		}
		return fetchSuccess;
	}
	
	/*
	   Evaluates to true if all the restrictions are met, otherwise returns false
	*/
	private boolean currentSubResultSetRowMatches() throws SQLException
	{
		boolean result = true;
		
		// Checking stops at the first restriction that fails. Null restrictions are skipped, so a
		// descriptor with only nulls matches every row.
		for (int i = 0 ; (i < filterDescriptor.getRestrictionCount() && result) ; i++)
		{
			Object o = filterDescriptor.getRestrictionByIndex(i);
			if (o == null)
				continue;
			int col = filterDescriptor.getRestrictionColumnByIndex(i);
			boolean queryHasPattern = filterDescriptor.isPatternByIndex(i);
			BaseData currentRowData = subImplResultSet.getData(col, 
															   BaseData.mapJDBCTypeToJavaObjectType(columns.get(col).type));
			result = matches(currentRowData, o, queryHasPattern);
		}
		return result;
	}
	
	// not implemented, every row matches
	private boolean matches(BaseData data, Object restriction, boolean queryHasPattern)
	{
		return true;
	}
}
