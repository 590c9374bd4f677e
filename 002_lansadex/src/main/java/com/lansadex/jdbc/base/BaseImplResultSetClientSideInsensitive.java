package com.lansadex.jdbc.base;

import com.lansadex.util.UtilException;
import com.lansadex.util.UtilPagedTempBuffer;
import com.lansadex.util.UtilTempFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

/*******************************
class BaseImplResultSetClientSideInsensitive

Caches the rows of the sub result set in paged temp buffers and
a temp file for long data, so the result set can be scrolled.

Each column of a row is stored as its type (int) followed by
- -1 for null
- the length in bytes and the chars of its string form
- for streams the offset and length (longs) in the long data file
- for blobs and clobs the offset (long) in the long data file
************************************************************************************************/
public final class BaseImplResultSetClientSideInsensitive extends BaseImplResultSetService
{
	private static String footprint="$Revision:   3.13.1.3  $";
	
	boolean tempFilesAreReady = false;

	// Long data file
	private File longDataFileHandle;
	private RandomAccessFile longDataFile;

	// row data and the start position of each row in the row data buffer
	UtilPagedTempBuffer rowDataBuff;
	UtilPagedTempBuffer rowPositionBuff;

	// records in current result set going from 0 to n
	private int rowsFetchedFromSubResultSet = 0;

	/*
	Do not create it for every row fetch. create one lazily and reuse it.
	*/
	private BaseData[] rowData;
	/**
	 * Once true, the sub result set is never read again.
	 */
	private boolean endOfResultSetReached = false;
	/**
	 * 0 means no cap; long data is copied in 1024 unit chunks.
	 */
	private int maxLongDataSize;
	byte[] byteArrayForReading;
	// TODO - not required. 
	static int DEFAULT_BUFF_INCREMENT = 1024;

	// scb can spill over to disk or memory, we dont check against
	// that the max rows does not cause spill over to disk
	// can be package protected.
	int maxMem;

	/**
	caches the result set regardless of whether client side is on
	*/
	public BaseImplResultSetClientSideInsensitive(int mMem)
	{
		// 0 selects the default of 2 * 1024 * 1024 = 2,097,152.
		if (mMem==0)
			mMem= 2 * 1024*1024;
		maxMem = mMem;
	}

	/**
	caches the result set regardless of whether client side is on
	*/
	public BaseImplResultSetClientSideInsensitive()
	{
		// This constructor uses 2 * 1024 = 2048, not the 2,097,152 used when 0 is passed to the
		// other constructor.
		this.maxMem = 2 * 1024;
	}
	/*
	fetches first row
	*/
	public void postSetupInitialize() throws SQLException
	{
		// Temp files are created on the first cached row. Row 1 is then read ahead so the first
		// next() finds it in the cache.
		tempFilesAreReady = false;
		super.postSetupInitialize();
		fetchAtPosition(1);
	}
	
	// max size cached for a long data field
	void setMaxLongDataFieldCacheSize(int maxSize)
	{
		this.maxLongDataSize = maxSize;
	}

	private void setupTempFiles() throws SQLException
	{
		try
		{
			rowDataBuff = new UtilPagedTempBuffer(maxMem);
			// This buffer holds one long (8 bytes) per row: the offset of that row in rowDataBuff.
			// Row n is read at n * 8.
			rowPositionBuff = new UtilPagedTempBuffer(16);
			byteArrayForReading = new byte[DEFAULT_BUFF_INCREMENT];
			longDataFileHandle = UtilTempFile.createTempFile("scb_");
			longDataFile = new RandomAccessFile(longDataFileHandle,"rw");
			tempFilesAreReady = true;
		}
		catch(IOException e)
		{
			SQLException se = implStatement.implConnection.exceptions.getException(e);
			// I/O failures are reported as error 6038.
			throw implStatement.implConnection.exceptions.getException(se, 6038);
		}
	}

    public void close() throws SQLException
	{
		super.close();
		try
		{
			// Cleanup errors never propagate. That includes the buffers still being null when no
			// row was ever cached.
			rowDataBuff.truncate();
			rowPositionBuff.truncate();
			longDataFile.close();
			longDataFileHandle.delete();
		}
		catch(Exception e)
		{
			// ignored
		}
	}

	/**
	gets the scroll type
	*/
	public int getScrollType()
	{
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}


	/**
	gets column access protocol
	*/
	public int getColumnAccess()
	{
		return COLUMN_ACCESS_UNLIMITED;
	}

	/**
	gets data from client side storage
	cursorPos here is the absolute position within the client side row and is no way related to impl rus set cursor pos which is the next
	record in the jdbc scrollable result set semantics.
	*/
	public boolean fetchAtPosition(int position) throws SQLException
	{
		// Since we know how far we've fetched - so just fetch the next set
		boolean b = fetch(position);
		// Reads one row ahead so the end of the sub result set, and with it maxCursorPosition, is
		// known on reaching the last row. Example: if row 4 is missing after fetching 3, max
		// becomes 3, and next() from 3 moves after-last without another fetch.
		if (b)
			fetch(position+1);
		if (b)
		{
			// The read-ahead does not change b, so a position past the cached rows is caught here.
			if (position > rowsFetchedFromSubResultSet)
				b = false;
			else
				b = getCachedRow(position-1);
		}
		return b;
	}

	private boolean fetch(int position) throws SQLException
	{
		boolean b = true;
		if (position > rowsFetchedFromSubResultSet)
		{
			// Only the missing rows are read. Example: with 5 cached and position 8, 3 more rows
			// are read.
			b = fetchAndCache(position-rowsFetchedFromSubResultSet, false, 0);
		}
		return b;
	}

	/* 
		If server has not returned maxCursorPos, each fetch may result in a roundtrip to database server
	*/
	boolean fetchAndCache (int numberOfRows, boolean currentRecordAlreadyFetched, int firstColumnToCache) throws SQLException
	{
		boolean result = true;
		int i=0;

		// For forward only scroll insensitive result set, 
		// subsequent results of a multiple result set, this is the mechanism we use.
		while (result && i < numberOfRows)
		{
			if (endOfResultSetReached)
			{
				result = false;
				// After the end, every request returns false and restates the known count.
				maxCursorPosition = rowsFetchedFromSubResultSet;
			}
			else
			{
				// When the sub result set is already on a row, the first pass caches it without
				// next(). Only that first row uses firstColumnToCache.
				if (!currentRecordAlreadyFetched)
					result = subImplResultSet.next();

				if (result)
				{
					rowsFetchedFromSubResultSet ++;
					// The count is bumped before caching, so on return it equals the number of
					// rows in the cache.
					cacheCurrentRow(firstColumnToCache);
					currentRecordAlreadyFetched = false;
					firstColumnToCache = 0;
					i++;
				}
				else
				{
					endOfResultSetReached = true;
					maxCursorPosition = rowsFetchedFromSubResultSet;
				}
			}
		}

		return result;
	}

	void cacheCurrentRow(int startCol) throws SQLException
	{
		try
		{
			if (!tempFilesAreReady)
			{
				setupTempFiles();
				tempFilesAreReady = true;
			}

			// Write the row position
			rowPositionBuff.writeLong(rowDataBuff.getSize());

			for (int i = startCol; i < columns.count(0); i++)
			{	
				BaseColumn col = columns.get(i+1);
				BaseData data = subImplResultSet.getData(i+1, col.baseDataType);
				
				if (data.isNull())
				{
					rowDataBuff.writeInt(data.getType());
					// A null column takes 8 bytes: the type, then -1.
					rowDataBuff.writeInt(-1);
				}
				else
				{
					switch(data.getType())
					{
						// types cached in their string form
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 21:
						{
							rowDataBuff.writeInt(data.getType());
							String str = data.getString(-1, implStatement.implConnection.exceptions);
							int len = str.length();
							// The length is in bytes, two per char, with the high byte written
							// first. Example: "AB" is stored as length 4, then 00 41 00 42.
							rowDataBuff.writeInt(len*2);
							int j = 0;
							while (j < len)
							{
								rowDataBuff.write(rowDataBuff.getSize(), (byte)((str.charAt(j) >>> 8) & 0xFF));
								rowDataBuff.write(rowDataBuff.getSize(), (byte)((str.charAt(j++) >>> 0) & 0xFF));
							}
						}
						// todo current reading of the above data can be optimized.
						break;
					
						case 19:
						cacheBlob((BaseImplBlob) data.getObject());
						break;
					
						case 20:
						cacheClob((BaseImplClob)data.getObject());
						break;
					
						case 14:
						case 15:
						cacheBinaryStream(data.getType(), (InputStream)data.getObject());
						break;
					
						case 18:
						cacheCharacterStream(18, (Reader)data.getObject());
						break;

						default:
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			SQLException se = implStatement.implConnection.exceptions.getException(e);
			// Any failure while caching is reported as error 6039.
			throw implStatement.implConnection.exceptions.getException(se, 6039);
		}
	}

	private void cacheBinaryStream(int type, InputStream is) throws IOException,UtilException
	{
		rowDataBuff.writeInt(type);
		// Stream entries take 20 bytes: type (4), file offset (8), length (8). getCachedRow skips
		// exactly that.
		rowDataBuff.writeLong(longDataFile.length());

		long longDataElementLen = 0;

		// Long data is always appended at the end of the file.
		longDataFile.seek(longDataFile.length());

		int len = maxLongDataSize != 0 ? maxLongDataSize : 1024;
		byte[] b = new byte[len];
		int l = is.read(b, 0, len);
		while(l != -1)
		{
			longDataFile.write(b,0,l);
			longDataElementLen += l;
			// With a cap, a full read ends the copy, and a short read shrinks the next request to
			// the room left. Example: with cap 100, reading 60 makes the next request 40; reading
			// 100 stops at once.
			if (maxLongDataSize != 0)
			{
				if (l < len)
					len = maxLongDataSize - (int)longDataElementLen;
				else
					break;
			}
			l = is.read(b, 0, len);
		}
		rowDataBuff.writeLong(longDataElementLen);
	}

	private void cacheCharacterStream(int type, Reader r) throws IOException,UtilException
	{
		rowDataBuff.writeInt(type);
		rowDataBuff.writeLong(longDataFile.length());

		long longDataElementLen = 0;

		longDataFile.seek(longDataFile.length());

		int len = maxLongDataSize != 0 ? maxLongDataSize : 1024;
		char[] ca = new char[len];
		int l = r.read(ca, 0, len);
		while(l != -1)
		{
			for (int i = 0 ; i < l ; i++)
				longDataFile.writeChar(ca[i]);
			// The length is stored in bytes; writeChar writes two per char, while the cap counts
			// chars. Example: 300 chars is stored as 600.
			longDataElementLen += l*2;
			if (maxLongDataSize != 0)
			{
				if (l < len)
					len = maxLongDataSize - (int)(longDataElementLen/2);
				else
					break;
			}
			l = r.read(ca, 0,len);
		}
		rowDataBuff.writeLong(longDataElementLen);
	}

	private void cacheBlob(BaseImplBlob blob) throws SQLException, IOException, UtilException
	{
		rowDataBuff.writeInt(19);
		// Lob entries take 12 bytes: type (4) and file offset (8). The lob's own length lives in
		// the format written by the sub result set.
		rowDataBuff.writeLong(longDataFile.length());
		longDataFile.seek(longDataFile.length());
		subImplResultSet.writeBlob(longDataFile, blob);
	}

	private void cacheClob(BaseImplClob clob) throws SQLException, IOException, UtilException
	{
		rowDataBuff.writeInt(20);
		rowDataBuff.writeLong(longDataFile.length());
		longDataFile.seek(longDataFile.length());
		subImplResultSet.writeClob(longDataFile, clob);
	}


	boolean getCachedRow(int rowPos) throws SQLException
	{
		long position;
		int type,len;

		try
		{
			// rowPos is 0-based and each entry is 8 bytes.
			position = rowPositionBuff.readLong(rowPos*8);
			// The same BaseData objects are reused for every row, so values handed out earlier are
			// overwritten here.
			initializeRow();
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < columns.count(0); i++)
			{
				type = rowDataBuff.readInt(position);
				len = rowDataBuff.readInt(position+4);
				// For stream and lob entries, this int is the upper half of a non-negative file
				// offset, so it is never -1.
				if (len == -1)
				{
					position += 8;
					rowData[i].setNull(type);
				}
				else if (type == 15 || type == 14)
				{
					// position + 4 points at the offset; 20 = 4 type + 8 offset + 8 length.
					getCachedBinaryStream(type, position+4, rowData[i]);
					position += 20;
				}
				else if (type == 18)
				{
					getCachedCharStream(type, position+4, rowData[i]);
					position += 20;
				}
				else if (type == 19)
				{
					getCachedBlob(rowDataBuff.readLong(position+4), rowData[i]);
					// 12 = 4 type + 8 offset.
					position += 12;
				}
				else if (type == 20)
				{
					getCachedClob(rowDataBuff.readLong(position+4), rowData[i]);
					position += 12;
				}
				else
				{
					// Skips the type and length.
					position += 8;
					sb.setLength(0);
					int index = 0;
					int j = 0;
					while (j < len)
					{
						// j advances twice per char; left-to-right evaluation reads the high byte
						// first, matching the write.
						sb.append((char)(((rowDataBuff.read(position+j++) & 0xFF) << 8) + ((rowDataBuff.read(position+j++) & 0xFF) << 0)));
					}
					position += len;
					rowData[i].setString(sb.toString());

					// the string form is converted back to the cached type.
					switch(type)
					{
						// Codes not listed here, 10 included, stay as the string set above.
						case 1:
						rowData[i].setByte(rowData[i].getByte(implStatement.implConnection.exceptions));
						break;
						
						case 2:
						rowData[i].setBytes(rowData[i].getBytes(-1,implStatement.implConnection.exceptions));
						break;
						
						case 3:
						rowData[i].setShort(rowData[i].getShort(implStatement.implConnection.exceptions));
						break;

						case 4:
						rowData[i].setInteger(rowData[i].getInteger(implStatement.implConnection.exceptions));
						break;

						case 5:
						rowData[i].setLong(rowData[i].getLong(implStatement.implConnection.exceptions));
						break;

						case 6:
						rowData[i].setFloat(rowData[i].getFloat(implStatement.implConnection.exceptions));
						break;

						case 7:
						rowData[i].setDouble(rowData[i].getDouble(implStatement.implConnection.exceptions));
						break;

						case 8:
						case 21:
						rowData[i].setBigDecimal(rowData[i].getBigDecimal(implStatement.implConnection.exceptions));
						break;

						case 9:
						rowData[i].setBoolean(rowData[i].getBoolean(implStatement.implConnection.exceptions));
						break;

						case 11:
						rowData[i].setDate(rowData[i].getDate(implStatement.implConnection.exceptions));
						break;

						case 12:
						rowData[i].setTime(rowData[i].getTime(implStatement.implConnection.exceptions));
						break;

						case 13:
						rowData[i].setTimestamp(rowData[i].getTimestamp(implStatement.implConnection.exceptions));
						break;
					}
				}
			}
			return true;
		}
		catch(Exception e)
		{
			SQLException se = implStatement.implConnection.exceptions.getException(e);
			// Any failure while reading the cache is reported as error 6040.
			throw implStatement.implConnection.exceptions.getException(se, 6040);
		}
	}

	private void getCachedBinaryStream(int type, long position, BaseData rowData) throws IOException,UtilException
	{
		long longDataElementStartOffSet = rowDataBuff.readLong(position);
		long longDataElementLen = rowDataBuff.readLong(position+8);
		// The stream is not read now. It wraps the region of the long data file written by
		// cacheBinaryStream.
		rowData.setData(type, new BaseInputStreamOnFileChunk(longDataFile, longDataElementStartOffSet, longDataElementLen));
	}

	private void getCachedCharStream(int type, long position, BaseData rowData) throws IOException,UtilException
	{
		long longDataElementStartOffSet = rowDataBuff.readLong(position);
		long longDataElementLen = rowDataBuff.readLong(position+8);
		rowData.setData(type, new BaseCharStreamOnFileChunk(longDataFile, longDataElementStartOffSet, longDataElementLen));
	}

	private void getCachedBlob(long position, BaseData rowData) throws SQLException, IOException
	{
		// The sub result set reads the lob back from this offset in its own format.
		longDataFile.seek(position);
		BaseImplBlob blob = subImplResultSet.readBlob(longDataFile);
		rowData.setBlob(blob);
	}

	private void getCachedClob(long position, BaseData rowData) throws SQLException, IOException
	{
		longDataFile.seek(position);
		BaseImplClob clob = subImplResultSet.readClob(longDataFile);
		rowData.setClob(clob);
	}


	private void initializeRow()
	{
		if (rowData==null)
		{
			// Sized from the column count at first use and kept for every later row.
			rowData = new BaseData[columns.count(0)];
			for (int i = 0; i < columns.count(0); i++)
			{
				BaseColumn col= columns.get(i+1);
				rowData[i] = new BaseData();
			}
		}
	}

	public BaseData getData(int column, int type) throws SQLException 
	{
		// streams are handed out as fresh chunks so each read starts at the beginning
		BaseData inputStreamData = rowData[column-1];
		Object obj = inputStreamData.getObject();
		if (obj instanceof BaseInputStreamOnFileChunk)
		{
			BaseInputStreamOnFileChunk bifc = (BaseInputStreamOnFileChunk)obj;
			// The new chunk covers the same file region, so every getData call restarts the stream
			// from its first byte.
			inputStreamData.setData(inputStreamData.getType(), new BaseInputStreamOnFileChunk(bifc.file, bifc.offset, bifc.length));
		}
		else if (obj instanceof BaseCharStreamOnFileChunk)
		{
			BaseCharStreamOnFileChunk cisc = (BaseCharStreamOnFileChunk)obj;
			inputStreamData.setData(inputStreamData.getType(), new BaseCharStreamOnFileChunk(cisc.file, cisc.offset, cisc.length));
		}

		return inputStreamData;
	}


	// need to use a better overall logic than this. -
	// need to add -1 as total result set when its already done in filter RS
	// add before and after resetting all values on statement.
	protected boolean setupForNextResultSetInMultipleResult(int startCol) throws SQLException
	{	
		// firstCall is true when nothing has been cached yet. startCol -1 marks the last call and
		// is treated as column 0.
		boolean firstCall = (rowDataBuff == null),
				lastCall   = (startCol == -1);	
		
		if (startCol == -1)
			startCol = 0;
		
		boolean fetchAtPos1 = false;
		if (firstCall)
		{
			tempFilesAreReady = false;
			// On a first, non-last call the sub result set is already on its first row, so that
			// row is cached without calling next().
			if (!lastCall)
				fetchAtPos1 = true;
		}
		// Caches everything left, so maxCursorPosition is known afterwards.
		fetchAndCache(Integer.MAX_VALUE, fetchAtPos1, startCol);
		if (firstCall && !lastCall)
		{
			// Loads cached row 0 and puts the cursor on row 1.
			getCachedRow(0);
			cursorPosition = 1;
		}
		
		return true;
	}
}
