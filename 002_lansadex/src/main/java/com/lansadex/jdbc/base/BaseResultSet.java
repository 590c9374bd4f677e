/*
 * Adapts a BaseImplResultSet to java.sql.ResultSet. The typed getters check the column index and
 * the cursor, fetch a BaseData from the impl through data(), and let BaseData convert it; the
 * label overloads resolve the label with findColumn first. Cursor moves go through nav() or
 * scroll(), which drop the values kept for in-order column access. Updates wrap the value in a
 * BaseData and pass it to the impl, but only when its concurrency is not read-only. A scrollable
 * statement over a forward-only impl is wrapped at construction in a client-side cache, and once
 * closed, the calls that check open() throw.
 */
package com.lansadex.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/*******************************
BaseResultSet
the java.sql.ResultSet handed out by the base, over a BaseImplResultSet and its BaseColumns.
Values come as BaseData (codes: 1 byte, 2 byte[], 3 short, 4 int, 5 long, 6 float, 7 double,
8 BigDecimal, 9 boolean, 10 String, 11 Date, 12 Time, 13 Timestamp, 15 binary stream,
18 character stream, 19 blob, 20 clob) and are converted by BaseData.
********************************/
public class BaseResultSet implements ResultSet
{
	private final BaseStatement statement;
	private final BaseImplResultSet implResultSet;
	private final BaseColumns columns;
	private final BaseConnection connection;
	private final BaseExceptions exceptions;
	// 1: the impl hands out the columns of a row once and in order, so the columns read so far are kept
	private final int columnAccess;
	/**
	 * One slot per column. In in-order mode it holds the values of columns 1..lastColumn of the
	 * current row, and its length is also the bound used by column().
	 */
	private final BaseData[] rowData;
	/**
	 * How many leading columns of the current row are already in rowData; nav() sets it back to 0
	 * on each cursor move.
	 */
	private int lastColumn;
	/**
	 * wasNull is set by each data() call and is read back by wasNull() and getObject().
	 */
	private boolean wasNull, closed;
	/**
	 * fetchSize is kept here and also passed to the impl; fetchDirection is only recorded and
	 * reported back.
	 */
	private int fetchSize, fetchDirection = FETCH_FORWARD;
	private BaseResultSetMetaData metaData;

	public BaseResultSet(BaseStatement statement, BaseImplResultSet implResultSet, BaseColumns columns) throws SQLException
	{
		this.statement = statement;
		this.columns = columns;
		connection = statement.connection;
		exceptions = statement.exceptions;
		// a scrollable statement over a forward-only impl scrolls through the client-side cache
		if (statement.getResultSetType() != TYPE_FORWARD_ONLY && implResultSet.getScrollType() == TYPE_FORWARD_ONLY)
		{
			// The buffer size property is given in kilobytes: "64" yields 65536 bytes, and an
			// absent property passes 0. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException.
			String kb = connection.connectProps.get("insensitiveResultSetBufferSize");
			BaseImplResultSetService cache = new BaseImplResultSetClientSideInsensitive(kb == null ? 0 : Integer.parseInt(kb) * 1024);
			// The cache is set up over the original impl and the statement's implStatement, and
			// from here on it replaces the impl for every call.
			cache.setup(statement.implStatement, implResultSet, columns);
			implResultSet = cache;
		}
		this.implResultSet = implResultSet;
		// Read after the possible wrapping, so the access mode is the cache's when one was built.
		columnAccess = implResultSet.getColumnAccess();
		rowData = new BaseData[columns.count(0)];
	}

	private void open() throws SQLException
	{
		// Error 6121 is the closed-result-set error for every call that goes through open().
		if (closed)
			throw exceptions.getException(6121);
	}

	private BaseColumn column(int column) throws SQLException
	{
		open();
		// Valid indexes are 1..column count: with 3 columns, 0 or 4 throw 6010 with SQLState
		// 07009.
		if (column < 1 || column > rowData.length)
			throw exceptions.getException(6010, "07009");
		return columns.get(column);
	}

	/*
	the value of a column of the current row as the given BaseData type; null when SQL NULL
	*/
	private BaseData data(int column, int type) throws SQLException
	{
		// Called only for its open and bounds checks; the descriptor it returns is not needed
		// here.
		column(column);
		// Reading before the first row, after the last, or with no current row throws 6122.
		if (!implResultSet.isCursorPositionValid())
			throw exceptions.getException(6122);
		BaseData d;
		if (columnAccess == BaseImplResultSet.COLUMN_ACCESS_IN_ORDER)
		{
			// Reading column 3 first fetches columns 1 and 2 in their own baseDataType and keeps
			// them, then fetches 3 in the requested type. A later read of column 2 skips the loop
			// and returns the kept value, which was fetched in the column's own type rather than
			// the type now asked for.
			while (lastColumn < column)
			{
				lastColumn++;
				rowData[lastColumn - 1] = implResultSet.getData(lastColumn, lastColumn == column ? type : columns.get(lastColumn).baseDataType);
			}
			d = rowData[column - 1];
		}
		else
			d = implResultSet.getData(column, type);
		// A missing BaseData and one marked null both count as SQL NULL. The getters then return
		// 0, false or null.
		wasNull = d == null || d.isNull();
		return wasNull ? null : d;
	}

	private int max()
	{
		BaseImplStatement s = statement.implStatement;
		// A positive maxFieldSize on the impl statement caps string, byte and stream values;
		// otherwise -1 is passed as "no limit".
		return s != null && s.maxFieldSize > 0 ? s.maxFieldSize : -1;
	}

	/**
	 * For calls that do not move the cursor: checks open() but keeps the columns already read for
	 * the current row.
	 */
	private BaseImplResultSet live() throws SQLException
	{
		open();
		return implResultSet;
	}

	// the cursor moves: the columns kept for in-order access are dropped
	private BaseImplResultSet nav() throws SQLException
	{
		open();
		lastColumn = 0;
		return implResultSet;
	}

	private BaseImplResultSet scroll(String method) throws SQLException
	{
		// The check uses the wrapped impl's scroll type, so a scrollable statement over the
		// client-side cache passes. A forward-only impl throws 6003 naming the method, for example
		// "ResultSet.previous".
		if (live().getScrollType() == TYPE_FORWARD_ONLY)
			throw exceptions.getException(6003, new String[] { "ResultSet." + method });
		return nav();
	}

	private BaseImplResultSet updatable(String method) throws SQLException
	{
		// Does not reset lastColumn, so values kept for the current row stay in place across
		// update calls.
		if (live().getConcurrency() == CONCUR_READ_ONLY)
			throw exceptions.getException(6003, new String[] { "ResultSet." + method });
		return implResultSet;
	}

	private void update(int column, int type, Object value) throws SQLException
	{
		// The column is checked before the BaseData is built, so a bad index fails before
		// concurrency is checked.
		column(column);
		BaseData d = new BaseData(type, value);
		if (value == null)
			d.setNull(type);
		updatable("update").updateData(column, d);
	}

	static byte[] bytes(InputStream in, int length, BaseExceptions exceptions) throws SQLException
	{
		// readNBytes returns fewer than length bytes when the stream ends early; an IOException is
		// rethrown as a SQLException.
		try { return in.readNBytes(length); } catch (IOException e) { throw exceptions.getException(e); }
	}

	static String chars(Reader in, int length, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			char[] b = new char[length];
			int n = 0, k;
			// Reader.read may return fewer chars than asked, so it loops until length chars are
			// read or read returns -1 at the end; the string is cut to the chars actually read.
			while (n < length && (k = in.read(b, n, length - n)) > 0)
				n += k;
			return new String(b, 0, n);
		}
		catch (IOException e) { throw exceptions.getException(e); }
	}

	// a value read in the default time zone, taken as wall time in the calendar's zone
	private static long inZone(long ms, Calendar cal)
	{
		// Example: with a default zone at UTC+1 (offset 3,600,000 ms) and a calendar in UTC
		// (offset 0), the result is ms + 3,600,000 - 0, one hour later. Both offsets are taken at
		// the instant ms.
		return ms + TimeZone.getDefault().getOffset(ms) - cal.getTimeZone().getOffset(ms);
	}

	/**
	 * Builds a new SQLFeatureNotSupportedException on each call.
	 */
	private static SQLException featureNotSupported() { return new SQLFeatureNotSupportedException(); }

	// navigation
	public boolean next() throws SQLException { return nav().next(); }
	/**
	 * next() goes through nav() without a scroll check, so it works on forward-only sets. Every
	 * other move goes through scroll() and needs a scrollable impl.
	 */
	public boolean previous() throws SQLException { return scroll("previous").previous(); }
	public boolean first() throws SQLException { return scroll("first").first(); }
	public boolean last() throws SQLException { return scroll("last").last(); }
	public boolean absolute(int row) throws SQLException { return scroll("absolute").absolute(row); }
	public boolean relative(int rows) throws SQLException { return scroll("relative").relative(rows); }
	public void beforeFirst() throws SQLException { scroll("beforeFirst").beforeFirst(); }
	public void afterLast() throws SQLException { scroll("afterLast").afterLast(); }
	/**
	 * These position queries use live(), so the columns already read for the current row are kept.
	 */
	public boolean isBeforeFirst() throws SQLException { return live().isBeforeFirst(); }
	public boolean isAfterLast() throws SQLException { return live().isAfterLast(); }
	public boolean isFirst() throws SQLException { return live().isFirst(); }
	public boolean isLast() throws SQLException { return live().isLast(); }
	public int getRow() throws SQLException { return live().getRow(); }

	public void close() throws SQLException
	{
		if (!closed)
		{
			// closed is set before the impl is closed, so the object counts as closed even if
			// impl.close() throws. A second close() does nothing.
			closed = true;
			implResultSet.close();
		}
	}

	public boolean isClosed() { return closed; }
	public boolean wasNull() throws SQLException { open(); return wasNull; }
	public Statement getStatement() throws SQLException { open(); return statement; }
	/**
	 * Reports the wrapped impl's scroll type, which is the cache's when the constructor built one.
	 */
	public int getType() throws SQLException { return live().getScrollType(); }
	public int getConcurrency() throws SQLException { return live().getConcurrency(); }

	public ResultSetMetaData getMetaData() throws SQLException
	{
		open();
		// Built once from the column descriptors and then reused until the result set is gone.
		if (metaData == null)
			metaData = new BaseResultSetMetaData(columns, exceptions);
		return metaData;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		// The impl may have no warnings object; in that case no warning chain is returned and
		// clearing does nothing.
		BaseWarnings w = live().warnings;
		return w == null ? null : w.get();
	}

	public void clearWarnings() throws SQLException
	{
		BaseWarnings w = live().warnings;
		if (w != null)
			w.clear();
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		// && binds tighter than ||, so FETCH_FORWARD is always accepted. Any other value fails
		// with 6069 when it is neither FETCH_REVERSE nor FETCH_UNKNOWN, or when the type is
		// forward-only.
		if (direction != FETCH_FORWARD && (direction != FETCH_REVERSE && direction != FETCH_UNKNOWN || getType() == TYPE_FORWARD_ONLY))
			throw exceptions.getException(6069, new String[] { "ResultSet.setFetchDirection" });
		fetchDirection = direction;
	}

	public int getFetchDirection() throws SQLException { open(); return fetchDirection; }

	public void setFetchSize(int rows) throws SQLException
	{
		open();
		// 0 is accepted and passed on to the impl; only negative counts are rejected.
		if (rows < 0)
			throw exceptions.getException(6069, new String[] { "ResultSet.setFetchSize" });
		fetchSize = rows;
		implResultSet.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException { open(); return fetchSize; }

	// by label: the label first, then the name, case-insensitive
	public int findColumn(String label) throws SQLException
	{
		open();
		// Labels are searched in every column before any name, so a label match wins over a name
		// match in an earlier column. For example, with column 1 named "ID" and column 2 labelled
		// "id", "Id" returns 2. Within one pass the lowest matching index wins.
		for (int pass = 0; pass < 2; pass++)
			for (int i = 1; i <= rowData.length; i++)
				if (label.equalsIgnoreCase(pass == 0 ? columns.get(i).label : columns.get(i).name))
					return i;
		throw exceptions.getException(6120, new String[] { label });
	}

	// getters
	public String getString(int c) throws SQLException { BaseData d = data(c, 10); return d == null ? null : d.getString(max(), exceptions); }
	public boolean getBoolean(int c) throws SQLException { BaseData d = data(c, 9); return d != null && d.getBoolean(exceptions); }
	public byte getByte(int c) throws SQLException { BaseData d = data(c, 1); return d == null ? 0 : d.getByte(exceptions); }
	public short getShort(int c) throws SQLException { BaseData d = data(c, 3); return d == null ? 0 : d.getShort(exceptions); }
	public int getInt(int c) throws SQLException { BaseData d = data(c, 4); return d == null ? 0 : d.getInteger(exceptions); }
	public long getLong(int c) throws SQLException { BaseData d = data(c, 5); return d == null ? 0 : d.getLong(exceptions); }
	public float getFloat(int c) throws SQLException { BaseData d = data(c, 6); return d == null ? 0 : d.getFloat(exceptions); }
	public double getDouble(int c) throws SQLException { BaseData d = data(c, 7); return d == null ? 0 : d.getDouble(exceptions); }
	public BigDecimal getBigDecimal(int c) throws SQLException { BaseData d = data(c, 8); return d == null ? null : d.getBigDecimal(exceptions); }
	public byte[] getBytes(int c) throws SQLException { BaseData d = data(c, 2); return d == null ? null : d.getBytes(max(), exceptions); }
	public Date getDate(int c) throws SQLException { BaseData d = data(c, 11); return d == null ? null : d.getDate(exceptions); }
	public Time getTime(int c) throws SQLException { BaseData d = data(c, 12); return d == null ? null : d.getTime(exceptions); }
	public Timestamp getTimestamp(int c) throws SQLException { BaseData d = data(c, 13); return d == null ? null : d.getTimestamp(exceptions); }
	public InputStream getBinaryStream(int c) throws SQLException { BaseData d = data(c, 15); return d == null ? null : d.getBinaryStream(max(), connection, exceptions); }
	/**
	 * The value from getCharacterStreamReader is cast to Reader before it is returned.
	 */
	public Reader getCharacterStream(int c) throws SQLException { BaseData d = data(c, 18); return d == null ? null : (Reader) d.getCharacterStreamReader(max(), connection, exceptions); }
	public Blob getBlob(int c) throws SQLException { BaseData d = data(c, 19); return d == null ? null : d.getBlob(connection, exceptions); }
	public Clob getClob(int c) throws SQLException { BaseData d = data(c, 20); return d == null ? null : d.getClob(connection, exceptions); }

	public InputStream getAsciiStream(int c) throws SQLException
	{
		// Built on getString, so the maxFieldSize cap applies. Characters outside US-ASCII are
		// encoded as the charset's replacement byte, '?'.
		String s = getString(c);
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	@Deprecated
	public BigDecimal getBigDecimal(int c, int scale) throws SQLException
	{
		BigDecimal b = getBigDecimal(c);
		// HALF_UP rounding: 2.345 with scale 2 gives 2.35.
		return b == null ? null : b.setScale(scale, RoundingMode.HALF_UP);
	}

	public Date getDate(int c, Calendar cal) throws SQLException
	{
		Date d = getDate(c);
		// A null calendar returns the value unchanged; otherwise the millisecond value is shifted
		// by inZone.
		return d == null || cal == null ? d : new Date(inZone(d.getTime(), cal));
	}

	public Time getTime(int c, Calendar cal) throws SQLException
	{
		Time t = getTime(c);
		return t == null || cal == null ? t : new Time(inZone(t.getTime(), cal));
	}

	public Timestamp getTimestamp(int c, Calendar cal) throws SQLException
	{
		Timestamp t = getTimestamp(c);
		if (t == null || cal == null)
			return t;
		Timestamp r = new Timestamp(inZone(t.getTime(), cal));
		// The fractional seconds are copied back from the original, so sub-millisecond digits
		// survive the shift; the zone offsets are whole milliseconds.
		r.setNanos(t.getNanos());
		return r;
	}

	// by the column's JDBC type; other types as the impl's own object
	public Object getObject(int c) throws SQLException
	{
		// The method is chosen by the column's JDBC type; TINYINT and SMALLINT come back as
		// Integer, and REAL as Float.
		Object o = switch (column(c).type)
		{
			case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR -> getString(c);
			case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> getBytes(c);
			case Types.BIT, Types.BOOLEAN -> getBoolean(c);
			case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> getInt(c);
			case Types.BIGINT -> getLong(c);
			case Types.REAL -> getFloat(c);
			case Types.FLOAT, Types.DOUBLE -> getDouble(c);
			case Types.NUMERIC, Types.DECIMAL -> getBigDecimal(c);
			case Types.DATE -> getDate(c);
			case Types.TIME -> getTime(c);
			case Types.TIMESTAMP -> getTimestamp(c);
			case Types.BLOB -> getBlob(c);
			case Types.CLOB -> getClob(c);
			// Any other JDBC type is fetched in the column's own baseDataType and returned as the
			// impl's object.
			default -> { BaseData d = data(c, columns.get(c).baseDataType); yield d == null ? null : d.getObject(); }
		};
		// The primitive getters return 0 or false for SQL NULL, and these would box to a non-null
		// object. For example, an INTEGER NULL gives getInt 0 with wasNull true, so null is
		// returned.
		return wasNull ? null : o;
	}

	/**
	 * The type map is ignored and the column is read as in getObject(int).
	 */
	public Object getObject(int c, Map<String, Class<?>> map) throws SQLException { return getObject(c); }

	/**
	 * Each label overload resolves the label again through findColumn, which throws 6120 for an
	 * unknown label.
	 */
	public String getString(String l) throws SQLException { return getString(findColumn(l)); }
	public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
	public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
	public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
	public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
	public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
	public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
	public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
	@Deprecated
	public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
	public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
	public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
	public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
	public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
	public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
	public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
	public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
	public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l), cal); }
	public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
	public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
	public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
	public Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }
	public Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }
	public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
	public Object getObject(String l, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(l)); }

	// updates (updatable result sets only)
	public boolean rowUpdated() throws SQLException { open(); return false; }
	public boolean rowInserted() throws SQLException { open(); return false; }
	public boolean rowDeleted() throws SQLException { return live().onDeletedRow(); }
	/**
	 * The row operations need a concurrency other than read-only and leave lastColumn unchanged.
	 */
	public void updateRow() throws SQLException { updatable("updateRow").updateRow(); }
	public void deleteRow() throws SQLException { updatable("deleteRow").deleteRow(); }
	public void insertRow() throws SQLException { updatable("insertRow").insertRow(); }
	public void cancelRowUpdates() throws SQLException { updatable("cancelRowUpdates").cancelUpdates(); }
	public void moveToInsertRow() throws SQLException { updatable("moveToInsertRow").prepareInsertRow(); }
	public void moveToCurrentRow() throws SQLException { updatable("moveToCurrentRow").cancelInsertRow(); }
	/**
	 * refreshRow needs a scrollable impl, not an updatable one. It resets lastColumn so the
	 * refreshed values are fetched again.
	 */
	public void refreshRow() throws SQLException { scroll("refreshRow").refreshRow(); }

	/**
	 * The null gets the column's own baseDataType, not a type chosen by the caller.
	 */
	public void updateNull(int c) throws SQLException { update(c, column(c).baseDataType, null); }
	public void updateBoolean(int c, boolean x) throws SQLException { update(c, 9, x); }
	public void updateByte(int c, byte x) throws SQLException { update(c, 1, x); }
	public void updateShort(int c, short x) throws SQLException { update(c, 3, x); }
	public void updateInt(int c, int x) throws SQLException { update(c, 4, x); }
	public void updateLong(int c, long x) throws SQLException { update(c, 5, x); }
	public void updateFloat(int c, float x) throws SQLException { update(c, 6, x); }
	public void updateDouble(int c, double x) throws SQLException { update(c, 7, x); }
	public void updateBigDecimal(int c, BigDecimal x) throws SQLException { update(c, 8, x); }
	public void updateString(int c, String x) throws SQLException { update(c, 10, x); }
	public void updateBytes(int c, byte[] x) throws SQLException { update(c, 2, x); }
	public void updateDate(int c, Date x) throws SQLException { update(c, 11, x); }
	public void updateTime(int c, Time x) throws SQLException { update(c, 12, x); }
	public void updateTimestamp(int c, Timestamp x) throws SQLException { update(c, 13, x); }
	/**
	 * Reads up to len bytes, decodes them as US-ASCII, and stores the result as a string (code
	 * 10); a null stream stores NULL.
	 */
	public void updateAsciiStream(int c, InputStream x, int len) throws SQLException { update(c, 10, x == null ? null : new String(bytes(x, len, exceptions), StandardCharsets.US_ASCII)); }
	public void updateBinaryStream(int c, InputStream x, int len) throws SQLException { update(c, 2, x == null ? null : bytes(x, len, exceptions)); }
	public void updateCharacterStream(int c, Reader x, int len) throws SQLException { update(c, 10, x == null ? null : chars(x, len, exceptions)); }
	/**
	 * Blob and Clob positions start at 1. The whole value is copied, with its length cast to int,
	 * and stored as bytes (code 2) or as a string (code 10).
	 */
	public void updateBlob(int c, Blob x) throws SQLException { update(c, 2, x == null ? null : x.getBytes(1, (int) x.length())); }
	public void updateClob(int c, Clob x) throws SQLException { update(c, 10, x == null ? null : x.getSubString(1, (int) x.length())); }

	/**
	 * The order is the BaseData code minus one: Integer at index 3 is code 4, and Timestamp at
	 * index 12 is code 13. Date, Time and Timestamp here are the java.sql classes, and none of
	 * them is a subclass of another, so a value matches only one of these entries.
	 */
	private static final Class<?>[] CLASSES = { Byte.class, byte[].class, Short.class, Integer.class, Long.class, Float.class,
		Double.class, BigDecimal.class, Boolean.class, String.class, Date.class, Time.class, Timestamp.class };

	// by the value's class, with the BaseData code = index + 1
	public void updateObject(int c, Object x) throws SQLException
	{
		if (x == null)
		{
			updateNull(c);
			return;
		}
		// The first class the value is an instance of decides the code.
		for (int i = 0; i < CLASSES.length; i++)
			if (CLASSES[i].isInstance(x))
			{
				update(c, i + 1, x);
				return;
			}
		// A value of any other class, such as java.util.Date or Character, is rejected with 6069.
		throw exceptions.getException(6069, new String[] { "ResultSet.updateObject" });
	}

	/**
	 * The scale applies only to BigDecimal values, with HALF_UP: 1.005 at scale 2 becomes 1.01;
	 * other values pass through unchanged.
	 */
	public void updateObject(int c, Object x, int scale) throws SQLException { updateObject(c, x instanceof BigDecimal ? ((BigDecimal) x).setScale(scale, RoundingMode.HALF_UP) : x); }

	public void updateNull(String l) throws SQLException { updateNull(findColumn(l)); }
	public void updateBoolean(String l, boolean x) throws SQLException { updateBoolean(findColumn(l), x); }
	public void updateByte(String l, byte x) throws SQLException { updateByte(findColumn(l), x); }
	public void updateShort(String l, short x) throws SQLException { updateShort(findColumn(l), x); }
	public void updateInt(String l, int x) throws SQLException { updateInt(findColumn(l), x); }
	public void updateLong(String l, long x) throws SQLException { updateLong(findColumn(l), x); }
	public void updateFloat(String l, float x) throws SQLException { updateFloat(findColumn(l), x); }
	public void updateDouble(String l, double x) throws SQLException { updateDouble(findColumn(l), x); }
	public void updateBigDecimal(String l, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(l), x); }
	public void updateString(String l, String x) throws SQLException { updateString(findColumn(l), x); }
	public void updateBytes(String l, byte[] x) throws SQLException { updateBytes(findColumn(l), x); }
	public void updateDate(String l, Date x) throws SQLException { updateDate(findColumn(l), x); }
	public void updateTime(String l, Time x) throws SQLException { updateTime(findColumn(l), x); }
	public void updateTimestamp(String l, Timestamp x) throws SQLException { updateTimestamp(findColumn(l), x); }
	public void updateAsciiStream(String l, InputStream x, int len) throws SQLException { updateAsciiStream(findColumn(l), x, len); }
	public void updateBinaryStream(String l, InputStream x, int len) throws SQLException { updateBinaryStream(findColumn(l), x, len); }
	public void updateCharacterStream(String l, Reader x, int len) throws SQLException { updateCharacterStream(findColumn(l), x, len); }
	public void updateBlob(String l, Blob x) throws SQLException { updateBlob(findColumn(l), x); }
	public void updateClob(String l, Clob x) throws SQLException { updateClob(findColumn(l), x); }
	public void updateObject(String l, Object x, int scale) throws SQLException { updateObject(findColumn(l), x, scale); }
	public void updateObject(String l, Object x) throws SQLException { updateObject(findColumn(l), x); }

	/**
	 * Returns this object when it implements iface; otherwise throws
	 * SQLFeatureNotSupportedException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw featureNotSupported(); }
	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

	// not supported: types and JDBC 4.x additions no job uses
	public String getCursorName() throws SQLException { throw featureNotSupported(); }
	public int getHoldability() throws SQLException { throw featureNotSupported(); }
	@Deprecated
	public InputStream getUnicodeStream(int c) throws SQLException { throw featureNotSupported(); }
	@Deprecated
	public InputStream getUnicodeStream(String l) throws SQLException { throw featureNotSupported(); }
	public <T> T getObject(int c, Class<T> type) throws SQLException { throw featureNotSupported(); }
	public <T> T getObject(String l, Class<T> type) throws SQLException { throw featureNotSupported(); }
	public Ref getRef(int c) throws SQLException { throw featureNotSupported(); }
	public Ref getRef(String l) throws SQLException { throw featureNotSupported(); }
	public Array getArray(int c) throws SQLException { throw featureNotSupported(); }
	public Array getArray(String l) throws SQLException { throw featureNotSupported(); }
	public java.net.URL getURL(int c) throws SQLException { throw featureNotSupported(); }
	public java.net.URL getURL(String l) throws SQLException { throw featureNotSupported(); }
	public RowId getRowId(int c) throws SQLException { throw featureNotSupported(); }
	public RowId getRowId(String l) throws SQLException { throw featureNotSupported(); }
	public NClob getNClob(int c) throws SQLException { throw featureNotSupported(); }
	public NClob getNClob(String l) throws SQLException { throw featureNotSupported(); }
	public SQLXML getSQLXML(int c) throws SQLException { throw featureNotSupported(); }
	public SQLXML getSQLXML(String l) throws SQLException { throw featureNotSupported(); }
	public String getNString(int c) throws SQLException { throw featureNotSupported(); }
	public String getNString(String l) throws SQLException { throw featureNotSupported(); }
	public Reader getNCharacterStream(int c) throws SQLException { throw featureNotSupported(); }
	public Reader getNCharacterStream(String l) throws SQLException { throw featureNotSupported(); }
	public void updateRef(int c, Ref x) throws SQLException { throw featureNotSupported(); }
	public void updateRef(String l, Ref x) throws SQLException { throw featureNotSupported(); }
	public void updateArray(int c, Array x) throws SQLException { throw featureNotSupported(); }
	public void updateArray(String l, Array x) throws SQLException { throw featureNotSupported(); }
	public void updateRowId(int c, RowId x) throws SQLException { throw featureNotSupported(); }
	public void updateRowId(String l, RowId x) throws SQLException { throw featureNotSupported(); }
	public void updateNString(int c, String x) throws SQLException { throw featureNotSupported(); }
	public void updateNString(String l, String x) throws SQLException { throw featureNotSupported(); }
	public void updateNClob(int c, NClob x) throws SQLException { throw featureNotSupported(); }
	public void updateNClob(String l, NClob x) throws SQLException { throw featureNotSupported(); }
	public void updateNClob(int c, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateNClob(String l, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateNClob(int c, Reader x) throws SQLException { throw featureNotSupported(); }
	public void updateNClob(String l, Reader x) throws SQLException { throw featureNotSupported(); }
	public void updateSQLXML(int c, SQLXML x) throws SQLException { throw featureNotSupported(); }
	public void updateSQLXML(String l, SQLXML x) throws SQLException { throw featureNotSupported(); }
	public void updateNCharacterStream(int c, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateNCharacterStream(String l, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateNCharacterStream(int c, Reader x) throws SQLException { throw featureNotSupported(); }
	public void updateNCharacterStream(String l, Reader x) throws SQLException { throw featureNotSupported(); }
	/**
	 * The long-length and no-length stream and LOB overloads throw, while the int-length overloads
	 * above read the data into memory.
	 */
	public void updateAsciiStream(int c, InputStream x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateAsciiStream(String l, InputStream x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateAsciiStream(int c, InputStream x) throws SQLException { throw featureNotSupported(); }
	public void updateAsciiStream(String l, InputStream x) throws SQLException { throw featureNotSupported(); }
	public void updateBinaryStream(int c, InputStream x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateBinaryStream(String l, InputStream x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateBinaryStream(int c, InputStream x) throws SQLException { throw featureNotSupported(); }
	public void updateBinaryStream(String l, InputStream x) throws SQLException { throw featureNotSupported(); }
	public void updateCharacterStream(int c, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateCharacterStream(String l, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateCharacterStream(int c, Reader x) throws SQLException { throw featureNotSupported(); }
	public void updateCharacterStream(String l, Reader x) throws SQLException { throw featureNotSupported(); }
	public void updateBlob(int c, InputStream x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateBlob(String l, InputStream x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateBlob(int c, InputStream x) throws SQLException { throw featureNotSupported(); }
	public void updateBlob(String l, InputStream x) throws SQLException { throw featureNotSupported(); }
	public void updateClob(int c, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateClob(String l, Reader x, long len) throws SQLException { throw featureNotSupported(); }
	public void updateClob(int c, Reader x) throws SQLException { throw featureNotSupported(); }
	public void updateClob(String l, Reader x) throws SQLException { throw featureNotSupported(); }
}
