/*
 * Holds filter restrictions as an ordered list of (column, value, pattern flag) triples, which the
 * getters read back by their insertion index.
 */
package com.lansadex.jdbc.base;

import java.util.ArrayList;

/*******************************
BaseResultSetFilterDescriptor
restrictions for BaseImplResultSetClientSideFilter: 1-based column, value (null = none), pattern flag
********************************/
public class BaseResultSetFilterDescriptor
{
	private final ArrayList<Object[]> restrictions = new ArrayList<>();

	public void add(int column, Object restriction, boolean isPattern)
	{
		restrictions.add(new Object[] { column, restriction, isPattern });
	}

	public int getRestrictionCount() { return restrictions.size(); }

	public Object getRestrictionByIndex(int i) { return restrictions.get(i)[1]; }

	/**
	 * The casts rely on add() having stored an int column and a boolean flag; an index outside
	 * 0..count-1 throws.
	 */
	public int getRestrictionColumnByIndex(int i) { return (Integer) restrictions.get(i)[0]; }

	public boolean isPatternByIndex(int i) { return (Boolean) restrictions.get(i)[2]; }
}
