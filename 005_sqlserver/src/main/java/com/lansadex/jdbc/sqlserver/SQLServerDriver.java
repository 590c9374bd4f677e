package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseDriver;

/**
* <p>The SQLServerDriver class is an implementation of the
* JDBC Driver interface.
*/

public class SQLServerDriver extends BaseDriver
{
	private static String footprint = "$Revision:   3.2.2.0  $";

	/**
	 * Loading this class registers an instance, so loading it by name is enough.
	 */
	static
	{
		registerDriver(new SQLServerDriver());
	}

	/**
	 * Prints driver info; on failure only the message goes to stderr.
	 */
	public static void main(String[] args)
	{
		try
		{
			dumpDriverInfo(new SQLServerDriver());
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}
}
