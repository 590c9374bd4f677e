/*
 * Interface with a revision tag and two methods, doClose and realObject.
 */
package com.lansadex.jdbcx.base;

interface BaseDependent {
	static String footprint = "$Revision:   3.0.5.0  $";
	public void doClose();
	public Object realObject();
}
