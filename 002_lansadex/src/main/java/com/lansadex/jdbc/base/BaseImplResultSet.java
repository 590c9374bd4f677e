package com.lansadex.jdbc.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
    This is base class for the implementation layer of a
    result set.  Its job is to move data from a database
    server to this process.

    Class variable cursorPosition is manipulated using
    next(), previous() etc. It takes on values
    1, 2 etc. for valid positions and 0 to denote
    before the first row.

    1) maxCursorPosition is -1 while the number of rows is unknown.
       Once a fetch fails, maxCursorPosition is set to the
       number of rows fetched.

    2) maxCursorPosition is 0 when no result set
    In this case next() moves the cursor to position 1 and
    never beyond that.

   How to move data from server to *this* process is
   implemented by the sub classes.  Since data movement
   can be done in various ways.  This class enables
   sub classes to specify optimizations for data movement.
   */

public abstract class  BaseImplResultSet
{
	/**
	 * Not read anywhere in this class.
	 */
	private static String footprint="$Revision:   3.6.2.1  $";

	/*
	associated BaseImplStatement
	*/
	protected BaseImplStatement implStatement;

	/*
	exception factory of the connection, cleared on reset
	*/
	protected BaseExceptions exceptions;

	/*
	passed in by impl connect so that impl RS can
	set appropriate fields.
	*/
	protected BaseWarnings warnings;

	/*
	 0 before first row
	 1 first row
	 n nth row
	 maxCursorPosition + 1 after last row
	*/
	protected int cursorPosition;

	/*
	-1 means unknown
	0 means there is no recordset
	n n is the total records
	*/
	protected int maxCursorPosition;


	public BaseImplResultSet()
	{
		// Starts before the first row with the row count unknown (cursor 0, max -1). Warnings is
		// still null here, so nothing is cleared.
		reset();
	}

	public void setMaxCursorPosition(int mpos)
	{
		maxCursorPosition = mpos;
	}

	public void setImplStatement(BaseImplStatement bis)
	{

		implStatement = bis;
		// Both bis and its implConnection must be non-null. The exception factory is taken from
		// the connection, and reset() clears it again, so a pooled object needs this call before
		// absolute() or relative() can raise an error.
		exceptions = implStatement.implConnection.exceptions;
	}

	public void setWarnings(BaseWarnings bw)
	{
		warnings = bw;
	}

	public void postSetupInitialize() throws SQLException
	{
	}

	/*
	this resets anything before the next() call
	*/
	public void reset()
	{
		cursorPosition = 0;
		maxCursorPosition = -1;
		// After this, absolute() and relative() cannot build errors until setImplStatement runs
		// again.
		exceptions = null;
		if (warnings != null)
		{
			warnings.clear();
		}
	}

	/*
	marks that its closed, returns this obj back to pool
	*/
	public void close() throws SQLException
	{
		// State is cleared before the object goes back to the pool, so the next user starts before
		// the first row with an unknown count. implStatement must still be set at this point.
		reset();
		implStatement.implConnection.putImplResultSet(this);
	}

	/**
	gets column access protocol
	*/
	public int getColumnAccess()
	{
		return COLUMN_ACCESS_IN_ORDER;
	}

	/**
	column access protocol - fetch from client on demand one column at a time
	*/
    protected static final int COLUMN_ACCESS_IN_ORDER = 1;
	/*
	column access protocol - fetch from client columns without limit at a time
	Pins all the columns for a row on client in one round trip.
	*/
    protected static final int COLUMN_ACCESS_UNLIMITED = 2;

	/**
	gets the default concurrency
	overridden by updateable result sets
	*/
	public int getConcurrency()
	{
		return ResultSet.CONCUR_READ_ONLY;
	}

	/**
	gets the scroll type
	*/
	public int getScrollType()
	{
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	/**
	to set the fetch size of a JDBC result set, skippable if understood
	*/
	public void setFetchSize(int fetchSize)
	{
	}

	/**
	Gets the data into BaseData from the server
	*/
	public abstract BaseData getData(int column, int type) throws SQLException;

	/**
	Updates the server
	*/
	public void updateData(int column , BaseData data) throws SQLException
	{
	}

	/**
	updates server with locally modified data
	*/
	public void updateRow() throws SQLException
	{
	}

	/**
	deletes the presently fetched row
	*/
	public void deleteRow() throws SQLException
	{
	}

	/**
	Insert row protocol
	*/
	public void prepareInsertRow() throws SQLException
	{
	}

	/**
	Insert row protocol
	*/
	public void cancelInsertRow() throws SQLException
	{
	}

	/**
	Insert row protocol
	*/
	public void insertRow() throws SQLException
	{
	}

	public void cancelUpdates() throws SQLException
	{
	}

	/**
	gets data from the server
	@return success
	*/
	public boolean fetchAtPosition(int pos) throws SQLException
	{
		// The base class always reports success. Subclasses that move data override this and may
		// set maxCursorPosition as a side effect.
		return true;
	}

	/**
	gets next set of rows from the implStatement.implConnection.
	return true if there are rows, false otherwise.

    Initially cursorPosition = 0 &
              maxCursorPosition = -1

    For a normal result set where cursorPosition runs from 1 to n
    maxCursorPosition == cursorPosition means we are on the
    last row, so the cursor moves after the last row
    (i.e. cursor = maxPos + 1)

    When no max is known it takes a roundtrip to determine it,
    i.e. the failed fetch of max+1 sets it.
    */
	protected boolean next() throws SQLException
	{
		boolean b = true;

		// With no record set, every call puts the cursor on 1 and returns false; it never goes
		// further.
		if (maxCursorPosition == 0)
		{
            cursorPosition = 1;
            b = false;
		}
		else if (maxCursorPosition > -1)
		{
			// The count is known and the cursor is on the last row, so it steps to after-last
			// without a fetch. Example: max 3, cursor 3 gives cursor 4 and false.
			if (maxCursorPosition == cursorPosition)
            {
                cursorPosition++;
                b = false;
            }
            else if (maxCursorPosition < cursorPosition)
            {
                // Already after the last row, the cursor stays where it is.
                b = false;
            }
		}

		if (b)
		{
			cursorPosition++;
			// If this fetch fails, the count becomes known. Example: cursor 2 moves to 3, the
			// fetch of row 3 fails, and max becomes 2, leaving the cursor at max + 1.
			b = fetchAtPosition(cursorPosition);

			if (!b)
				maxCursorPosition = cursorPosition - 1;
		}

        return b;
    }

    /*
    Previous
    */
    protected boolean previous() throws SQLException
    {
		boolean b;
		final int firstRow = 1;

		if (maxCursorPosition == 0)
		{
			b = false;
		}
		else
		{
			// The cursor never drops below 0. From after-last it moves to the last row and fetches
			// it again.
			if (cursorPosition > 0)
				cursorPosition--;

			if (cursorPosition == 0)
				b = false;
			else
				b = fetchAtPosition(cursorPosition);
		}

		return b;
	}

	/**
	absolute
	*/
	protected boolean absolute(int row) throws SQLException
	{
		boolean b = true;

		if (row == 0)
		{
			// Row 0 is rejected with an error; it does not mean "before the first row".
			throw exceptions.getException(6041, "HY107");
		}

		if ( maxCursorPosition == 0 )
		{
			b = false;
		}
		else if (row > 0)
		{
			final int beforeFirstRow = 0;

			// If moving absolute forward past the last row, place the cursor after the last row
			if (maxCursorPosition != -1 && row > maxCursorPosition)
			{
				cursorPosition = maxCursorPosition + 1 ; //afterLastRow ;
				b = false;
			}

			if (b)
			{
				// If this fails with an unknown count, whatever maxCursorPosition the fetch left
				// behind decides the position. A failure at or below a known max leaves the cursor
				// where it was.
				b = fetchAtPosition(row);
				if (!b && row > maxCursorPosition)
					cursorPosition = maxCursorPosition + 1 ;	// afterLastRow;
			}

		}
		else
		{
			// The row count must be known before a negative row can count back from the end.
			// Example: max 10, row -1 gives 10, row -10 gives 1, and row -11 gives 0, which is
			// before the first row.
			b = last();
			if (b)
			{
				// negative rows count back from the last row
				row = maxCursorPosition + row + 1;

				if (row < 1)
				{
					b = false;
					cursorPosition = 0 ;	//beforeFirstRow;
				}
				else
					b = fetchAtPosition(row);
			}
		}

		if (b)
			cursorPosition = row;
		return b;
	}

	/**
	relative
	*/
	protected boolean relative (int row) throws SQLException
	{
		boolean b;
		final int firstRow = 1;

		// A set with no record set, or a cursor off any row, has no base to move relative to.
		if ( maxCursorPosition == 0 )
            throw exceptions.getException(6042, "HY109");

		// cursor is before the first row or after the last row
		if (cursorPosition == 0 || (maxCursorPosition >-1 && cursorPosition > maxCursorPosition))
		{
            	throw exceptions.getException(6042, "HY109");
		}

		if (row == 0)
		{
			// Zero keeps the current row and reports true without fetching again.
			b = true;
		}
		else
		{
			int absOffset = cursorPosition + row;
			if (absOffset <= 0)
			{
				// Example: cursor 5 with row -5 or less gives 0 or below. The cursor lands before
				// the first row without calling absolute(), which throws on 0 and counts negative
				// rows from the end.
				cursorPosition = 0;
                b = false;
			}
			else
			{
				// handles the case where offset positive or negative
				b = absolute(absOffset);
			}
		}
		return b;
	}

    /**
 	@throws SQLException if the data could not be fetched
 	@sets the cursor to first row
 	@return true if successful false if the result set is empty
 	*/
    protected boolean first() throws SQLException
    {
		boolean b;
		b = fetchAtPosition(1);
		// A failed fetch leaves the cursor where it was.
		if (b)
			cursorPosition = 1;
		return b;
	}

	/**
	@throws SQLException if the data could not be fetched
	@returns true if the data is from the last row
	*/
    protected boolean last() throws SQLException
    {
        final int firstRow = 1;

		boolean b = false;
        // This resolves the row count and leaves the cursor at max + 1.
        afterLast();
        // A cursor above 1 means at least one row exists. With no rows, afterLast leaves the
        // cursor at 1, so the method returns false.
        if (cursorPosition > firstRow)
        {
            b = fetchAtPosition(maxCursorPosition);
            if (b)
                cursorPosition = maxCursorPosition;
        }
		return b;
    }

    /**
	@sets the cursor to before first
	**/
    protected void beforeFirst() throws SQLException
    {
    	final int beforeFirstRow = 0;
    	cursorPosition = beforeFirstRow;
    }

	/**
	@sets the cursor to afterLast
	@throws SQLException
	**/
    protected void afterLast() throws SQLException
    {
    	if (maxCursorPosition == -1)
    	{
    		// With an unknown count, next() is called until a fetch fails; that failure sets
    		// maxCursorPosition. Each step may cost a round trip.
    		while(next())
    			;
    	}
    	else if (maxCursorPosition != 0)
    	{
    		fetchAtPosition(maxCursorPosition);
    	}

        // Example: max 5 gives cursor 6. Max 0 gives cursor 1, which matches next() on an empty
        // set.
        cursorPosition = maxCursorPosition  + 1; 
    }

	/**
	return true if current pointer is at first row
	*/
    protected boolean isFirst() throws SQLException
	{
		if (maxCursorPosition == 0)
            return false;
        else if (cursorPosition == 1)
            return true;
        else
            return false;
	}

	/**
	return true if current pointer is at last row
	*/
    protected boolean isLast() throws SQLException
    {
		// This stays false while the count is unknown (-1), even when the cursor is actually on
		// the final row.
		if (maxCursorPosition > 0 && cursorPosition == maxCursorPosition)
            return true;
        else
            return false;
	}
	/**
	return true if current pointer is at before first row
	*/
	protected boolean isBeforeFirst() throws SQLException
    {
		if (maxCursorPosition == 0)
            return false;
        else if (cursorPosition == 0)
            return true;
        else
            return false;
	}

	/**
	return true if current pointer is at after last row
	*/
	protected boolean isAfterLast() throws SQLException
    {
		// This is false while the count is unknown or there is no record set.
		if (maxCursorPosition > 0 && cursorPosition > maxCursorPosition)
            return true;
        else
            return false;
	}

	/**
	return true if current row was deleted
	*/
    public boolean onDeletedRow() throws SQLException
	{
		return false;
	}

	/**
	return current row number
	*/
	protected int getRow() throws SQLException
    {
        int row;
		// Positions before the first row and after the last row both report 0.
		if ( cursorPosition == 0 )
              row = 0;
        else if ( maxCursorPosition > -1 && cursorPosition > maxCursorPosition )
              row = 0;
        else
              row = cursorPosition;
              
        return row;
	}

	/**
	refresh current row
	*/
    protected void refreshRow() throws SQLException
	{
	}

	protected boolean isCursorPositionValid() throws SQLException
	{
		boolean b = false;
		if (cursorPosition > 0)
		{
			// While the count is unknown, any positive position counts as valid.
			if (maxCursorPosition == -1 || cursorPosition <= maxCursorPosition)
				b = true;
		}
		return b;
	}

	/////////////////////////////////////////////////////////////////////
	//
    //	File Based Blob and Clob Support
	//  overriden to write data to file
	//
	////////////////////////////////////////////////////////////////////

	public void writeBlob(RandomAccessFile raf, BaseImplBlob blob) throws SQLException,IOException
	{
	}
	
	public BaseImplBlob readBlob(RandomAccessFile raf) throws SQLException,IOException
	{
		return null;
	}

	public void writeClob(RandomAccessFile raf, BaseImplClob clob) throws SQLException,IOException
	{
	}
	
	public BaseImplClob readClob(RandomAccessFile raf) throws SQLException,IOException
	{
		return null;
	}

    //////////////////////////////////////////////////////////////////////////////////////////
	//
	//Multiple results support
	//
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
       Sets up the resultset to handle the next resultset in a Multiple result set situation
    */
    protected boolean setupForNextResultSetInMultipleResult(int position) throws SQLException
    {
		return false;
	}
}
