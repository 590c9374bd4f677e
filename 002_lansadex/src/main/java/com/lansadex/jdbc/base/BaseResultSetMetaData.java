/*
 * Presents the column descriptions held in a BaseColumns as JDBC ResultSetMetaData. Every
 * per-column method first passes its index through col, which checks the range and fetches the
 * BaseColumn. Some answers are read from that column's fields, and others are fixed values
 * returned only after the index check passes.
 */
package com.lansadex.jdbc.base;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/*******************************
BaseResultSetMetaData
ResultSetMetaData over the column descriptions of a result set
********************************/
public class BaseResultSetMetaData implements ResultSetMetaData
{
	private final BaseColumns columns;
	private final BaseExceptions exceptions;

	public BaseResultSetMetaData(BaseColumns columns, BaseExceptions exceptions)
	{
		this.columns = columns;
		this.exceptions = exceptions;
	}

	/**
	 * Column indexes are 1-based and must lie between 1 and count(0). With three columns, 0 and 4
	 * both throw error 6010 with SQLState 07009 (invalid descriptor index) instead of reaching
	 * columns.get.
	 */
	private BaseColumn col(int column) throws SQLException
	{
		if (column < 1 || column > columns.count(0))
			throw exceptions.getException(6010, "07009");
		return columns.get(column);
	}

	public int getColumnCount() throws SQLException { return columns.count(0); }
	/**
	 * col is called only for its range check, so a bad index still throws even though the answer
	 * is the constant false; the same holds for the other constant answers below.
	 */
	public boolean isAutoIncrement(int column) throws SQLException { col(column); return false; }
	public boolean isCaseSensitive(int column) throws SQLException { return col(column).isCaseSensitive; }
	/**
	 * Any searchability other than typePredNone counts as searchable, including partial forms such
	 * as typePredChar.
	 */
	public boolean isSearchable(int column) throws SQLException { return col(column).isSearchable != DatabaseMetaData.typePredNone; }
	public boolean isCurrency(int column) throws SQLException { col(column); return false; }
	public int isNullable(int column) throws SQLException { return col(column).isNullable; }
	public boolean isSigned(int column) throws SQLException { return col(column).isSigned; }
	public int getColumnDisplaySize(int column) throws SQLException { return col(column).displaySize; }
	public String getColumnLabel(int column) throws SQLException
	{
		BaseColumn c = col(column);
		// A column without a label reports its name, so getColumnLabel returns non-null whenever
		// the name is set.
		return c.label != null ? c.label : c.name;
	}
	public String getColumnName(int column) throws SQLException { return col(column).name; }
	public String getSchemaName(int column) throws SQLException { col(column); return ""; }
	public int getPrecision(int column) throws SQLException { return col(column).precision; }
	public int getScale(int column) throws SQLException { return col(column).scale; }
	public String getTableName(int column) throws SQLException { col(column); return ""; }
	public String getCatalogName(int column) throws SQLException { col(column); return ""; }
	public int getColumnType(int column) throws SQLException { return col(column).type; }
	public String getColumnTypeName(int column) throws SQLException { return col(column).typeName; }
	public boolean isReadOnly(int column) throws SQLException { return !col(column).isWritable; }
	public boolean isWritable(int column) throws SQLException { return col(column).isWritable; }
	public boolean isDefinitelyWritable(int column) throws SQLException { col(column); return false; }
	/**
	 * The Java class name is derived from the column's JDBC type code through BaseData's mapping,
	 * not stored per column.
	 */
	public String getColumnClassName(int column) throws SQLException { return BaseData.mapJDBCTypeToJavaObjectTypeName(col(column).type); }
	/**
	 * Only this object itself can be unwrapped; any interface it does not implement gets
	 * SQLFeatureNotSupportedException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new java.sql.SQLFeatureNotSupportedException();
	}
	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
