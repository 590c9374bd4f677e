package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilPagedTempBuffer;
import com.lansadex.util.UtilTransliterator;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * One result column: its TDS type, its value, and for long types a paged buffer filled from the
 * server stream.
 */
public final class SQLServerColumn
{
	private static String footprint = "$Revision:   3.10.1.0  $";

	public byte TDSType;
	public BaseData data;
	public UtilPagedTempBuffer longData;
	public boolean longDataCached = false;
	private long writePositionOfLongData = 0;
	public boolean releaseLongDataAtNextFetch = false;
	public UtilTransliterator nonUnicodeCharTransliterator = null;
	public boolean isPartLenDataType = false;

	public SQLServerColumn(SQLServerConnection connection)
	{
		TDSType = (byte)0;
		data = new BaseData(connection);
		longData = null;
	}
	public boolean isLongColumn()
	{
		if( TDSType == 35 || TDSType == 99 || TDSType == 34 || TDSType == -15 )
		{
			// these TDS types are handled as long data
			return true;
		}
		return false;
	}
	/**
	 * Copies inputStreamLength bytes from reader into longData. A new buffer, or triplet text or
	 * ntext data, starts again at position 0; anything else is appended after earlier writes.
	 * longDataCached is set only when the copy succeeds.
	 */
	public void cacheLongData( int cacheSize, SQLServerByteOrderedDataReader reader, int inputStreamLength, UtilTransliterator transliterator, boolean isTripletTextOrNTextData, boolean isTripletNTextData, BaseExceptions exceptions ) throws SQLException
	{
		int bufferSize = 16384;
		byte[] bufferByte;

		try
		{
			if( longData == null )
			{
				longData = new UtilPagedTempBuffer( cacheSize );
				writePositionOfLongData = 0;
			}
			else
				if( isTripletTextOrNTextData )
					longData.truncate();
			
			//we've truncated the buffer..so reset the write position as well
			if( isTripletTextOrNTextData )
				writePositionOfLongData = 0;

			// Raw bytes are copied in chunks of at most 16384, e.g. 40000 bytes take three reads.
			if( transliterator == null )
			{
				bufferByte = new byte[bufferSize];
				int count = 0;
				while( inputStreamLength > 0 )
				{
					count = reader.getArrayOfBytes( bufferByte, 0, Math.min( bufferSize, inputStreamLength ) );
					writePositionOfLongData += longData.write( writePositionOfLongData, bufferByte, 0, count );
					inputStreamLength -= count;
				}
			}
			else
			{
				bufferSize = 8192;
				byte[] bufferChar = new byte[bufferSize];
				int charactersRead = 0;
				boolean discardData = false;
				UtilException convertedException = null;
				InputStream is;

				is = transliterator.decodeAsUCS2ByteStream( reader.getInputStream( inputStreamLength, isTripletNTextData ), inputStreamLength );

				while( charactersRead != -1 )
				{
					charactersRead = is.read( bufferChar, 0, bufferSize );
					try
					{
						if( charactersRead != -1 && !discardData )
							writePositionOfLongData += longData.write( writePositionOfLongData, bufferChar, 0, charactersRead );
					}
					catch( UtilException re )
					{
						//if there is a write failure discard the data;
						//rethrow the UtilException
						//and skip all of the server's remaining data
						is.skip( inputStreamLength );
						// Reading continues until -1 so the reader ends past this value. Only then
						// is the write error thrown.
						convertedException = re;
						discardData = true;
					}
				}
				if( convertedException != null )
					throw convertedException;
			}
		}
		catch( Exception e )
		{
			throw exceptions.getException( e );
		}
		longDataCached = true;
	}


	
}
