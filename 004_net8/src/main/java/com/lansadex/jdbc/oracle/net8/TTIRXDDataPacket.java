/*
 * Encodes bind parameter values into a row-data packet and decodes the row data that comes back,
 * either as the column values of a result set or as output parameter values. A packet is put into
 * one of two modes: column mode, built or reset with BaseColumns for fetched rows, or parameter
 * mode, built or reset with BaseParameters, the owning statement and an OALL7 call. In streamIn a
 * non-null cols selects column mode, and in streamOut a null params means nothing is sent.
 * streamOut walks the parameters in order and writes each input as a value chosen by its SQL type,
 * then sends at most one long stream after all of them. streamIn reads values in column or
 * parameter order, each followed by a two-byte indicator that marks null when nonzero, where it is
 * checked. The read and write helpers reuse the provider and consumer stored by the last streamIn
 * or streamOut call.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.jdbc.base.BaseBlob;
import com.lansadex.jdbc.base.BaseCharacterStreamWrapper;
import com.lansadex.jdbc.base.BaseClob;
import com.lansadex.jdbc.base.BaseColumns;
import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseParameter;
import com.lansadex.jdbc.base.BaseParameters;
import com.lansadex.jdbc.oracle.OracleColumn;
import com.lansadex.jdbc.oracle.OracleImplBlob;
import com.lansadex.jdbc.oracle.OracleImplClob;
import com.lansadex.jdbc.oracle.OracleImplResultset;
import com.lansadex.jdbc.oracle.OracleImplStatement;
import com.lansadex.jdbc.oracle.OracleVNU;
import com.lansadex.util.UtilException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * TTCCode holds the packet's type code; the int constructor takes it as given, and every other
 * constructor and both reset methods set it to 7.
 */
public class TTIRXDDataPacket extends TTIDataPacket{
    private static String footprint = "$Revision:   3.32.1.1  $";
    

    private BaseColumns cols = null; // all columns for the current result set
    private int nrOfCols = 0; // number of columns for cols and this packet
    private byte [][] CurrentRow = null; // all buffers for columns (current row)
    private int [] CurrentLen = null; // length of buffers for columns, -1 indicates to null value
    /**
     * Index in CurrentRow and CurrentLen of this packet's first column; column i of the packet
     * goes to slot Offset + i.
     */
    private int Offset;
    private byte [][] TmpBuf = new byte[1][]; // a temporary array, used just for passing parameters
    private int [] TmpLen = new int[1]; // a temporary array, used just for passing parameters
    private BaseParameters params = null; // all parameters to be transfer (input and or output)
    private BaseExceptions baseexcepts = null;
    
    
    /**
     * Owning statement in parameter mode; streamOut reads connection settings through it (the
     * float setting, the server version and the connection used for streams), and streamIn passes
     * it to new LOB objects.
     */
    private OracleImplStatement myImplStatement = null;
    
    private OracleDataConsumer writerInUse = null;   //an object that will be used to write towards
                                                    // the socket
    private OracleDataProvider readerInUse = null;   //an object that will be used to read from
                                                    // the socket
    
    private static byte [] nullValue = new byte[0];
    private int [] returnedLength = new int[1]; // length returned by the transliterator's encode(...)
    private byte [] oracleDateArray = new byte[11]; // 7 bytes for a date, 11 bytes for a timestamp
                                            // with nanoseconds
    private byte [] vnuBuffer = null;

    /**
     * Supplies each parameter's maximum length, which streamIn compares with 32767 to find
     * dynamically bound parameters; when it is null, no parameter counts as dynamic.
     */
    private TTIFUN_OALL7 oAll7 = null;
    

    /**
     * When true, LONGVARBINARY and LONGVARCHAR inputs are sent inline as VARBINARY and VARCHAR
     * values instead of as a trailing stream.
     */
    private boolean bIsProcParameters = false;
        
    
    
    
    /**
     * Starts with neither columns nor parameters, so streamOut sends nothing and streamIn reads
     * nothing until a reset supplies one of them.
     */
    public TTIRXDDataPacket() {
    	this.TTCCode = 7;
    }
    
    /**
     * Same empty state, but with a caller-chosen type code instead of 7.
     */
    public TTIRXDDataPacket(int ttcCode)
    {
    	this.TTCCode = ttcCode ;
    }
    
    /**
     * Returns the provider stored by the last streamIn call, or null before the first one.
     */
    public OracleDataProvider getReader()
    {
    	return readerInUse;
    }
    
    /**
     * Column mode: streamIn will read one value for each of the count(0) columns and allocate new
     * buffers, because CurrentRow is cleared.
     */
    public TTIRXDDataPacket(BaseColumns cols){
        this.cols = cols;
        this.nrOfCols = this.cols.count(0);
        this.params = null;
        this.TTCCode = 7;
        this.CurrentRow = null;
    }
    /**
     * Lets streamIn read straight into a caller-owned row. Slot Offset + i of Row receives column
     * i, and Len receives its length, or -1 for null. Both arrays need at least Offset + nrOfCols
     * slots.
     */
    public void setCurrentRow(byte [][] Row, int [] Len, int Offset)
    {
        this.CurrentRow = Row;
        this.CurrentLen = Len;
        this.Offset = Offset;
    }
    /**
     * Switches to column mode for another result set; unlike the column constructor, it keeps any
     * row set by setCurrentRow.
     */
    public void reset(BaseColumns cols) {
        this.cols = cols;
        this.nrOfCols = this.cols.count(0);
        this.params = null;
        this.TTCCode = 7;
    }
    /**
     * Parameter mode: streamOut writes the inputs of params and streamIn reads back its outputs;
     * oAll7 may be null.
     */
    public TTIRXDDataPacket(BaseParameters params, 
                            OracleImplStatement implStatement, 
                            boolean bIsProcParameters,
                            TTIFUN_OALL7 oAll7){
        this.myImplStatement = implStatement;
        this.params = params;
        this.cols = null;
        this.nrOfCols = 0;
        this.TTCCode = 7;
        this.bIsProcParameters = bIsProcParameters;
        this.oAll7 = oAll7;
    }
    /**
     * Switches back to parameter mode; oAll7 keeps whatever the constructor set.
     */
    public void reset(BaseParameters params, OracleImplStatement implStatement, boolean bIsProcParameters) {
        this.myImplStatement = implStatement;
        this.params = params;
        this.cols = null;
        this.nrOfCols = 0;
        this.TTCCode = 7;
        this.bIsProcParameters = bIsProcParameters;
    }
    /**
     * These exceptions are passed to the parameter getters in streamOut and to the number
     * conversion in streamIn.
     */
    public void setBaseExceptions(BaseExceptions excepts){
        this.baseexcepts = excepts;
    }
    // public methods for writing data to the socket
    
    public void appendRXDData(byte[] aData, int offset, int length, 
                                BaseExceptions excepts) throws SQLException{
        // writerInUse is set only by streamOut, so the append methods work only after a streamOut
        // call; a UtilException from the socket layer is turned into an SQLException by the given
        // exceptions object.
        try{
            writerInUse.writeCLR(aData, offset, length);
        }catch(UtilException e){
            throw excepts.getException(e);
        }
    }
    public void appendRXDData(byte[] aData, BaseExceptions excepts) throws SQLException{
        try{
            // Sends the whole array; a null aData fails on aData.length before anything is
            // written.
            writerInUse.writeCLR(aData, 0, aData.length);
        }catch(UtilException e){
            throw excepts.getException(e);
        }
    }
    // public methods for reading data from the socket
    public int readRXDDataInBuffer(byte[] aBuf, int offset, BaseExceptions excepts)
                                                            throws SQLException{
        try{
            // Asks for as many bytes as fit between offset and the end of aBuf, and returns the
            // count that readCLRInBuf reports; it needs a reader stored by streamIn.
            return readerInUse.readCLRInBuf(aBuf, offset, aBuf.length - offset);
        }catch(UtilException e){
            throw excepts.getException(e);
        }
    }
    public int readRXDDataInBuffer(byte[] aBuf, BaseExceptions excepts)
                                                            throws SQLException{
        try{
            return readerInUse.readCLRInBuf(aBuf, 0, aBuf.length);
        }catch(UtilException e){
            throw excepts.getException(e);
        }
    }
public int readExtraLongLen(BaseExceptions excepts)throws SQLException{
        int ret = 0;
        try{
            // Reads one four-byte value from the stream, for callers that read a length field
            // themselves.
            ret = readerInUse.readB4();
            return ret;
        }catch(UtilException e){
            throw excepts.getException(e);
        }
    }
    public byte[] readRXDData(int len, BaseExceptions excepts)
                                                        throws SQLException{
        byte [] ret = null;
        try{
            // Reads the value and then its two-byte indicator; a nonzero indicator turns the
            // result into null even when bytes were read.
            ret = readerInUse.readCLR(len);
            int hasNullIndicator = readerInUse.readB2();
            if (hasNullIndicator != 0)
                ret = null;
        }catch(UtilException e){
            throw excepts.getException(e);
        }
        return ret;
    }
    public byte[] readRXDDataWithoutIndicator(int len, BaseExceptions excepts)
                                                        throws SQLException{
        byte [] ret = null;
        try{
            // Unlike readRXDData, this leaves the two-byte indicator in the stream for the caller.
            ret = readerInUse.readCLR(len);
        }catch(UtilException e){
            throw excepts.getException(e);
        }
        return ret;
    }
    
    // methods related to writing data; implementation of superclass abstract methods
    public void streamOut(OracleDataConsumer writer) throws UtilException , SQLException{
        
        // Stored before the params check, so the append methods can write even when there are no
        // parameters.
        this.writerInUse = writer;
        
        if (params == null) { // there is no data to be sent to server
            return;
        }
        
        // Parameters are numbered from 1; a slot with no input value is skipped entirely, so an
        // output-only parameter adds nothing to the stream.
        int nr = params.count();
        BaseParameter p1 = null;
        byte [] data = null;
        String s = null;
        InputStream binary_stream = null;
        Reader char_stream = null;
    
        for (int i = 0; i < nr; i++) {
           int type;
           boolean out;
            if ((p1 = params.getInput(i + 1)) == null)
             continue;
            
            // out marks an in/out parameter; it changes how FLOAT, REAL, DOUBLE, NUMERIC and
            // DECIMAL values are encoded.
            out = (params.getOutput(i + 1) != null);
            type = p1.sqlType;
             // For procedure calls, long types are sent like their short counterparts, inline and
             // in parameter order.
             if (bIsProcParameters){
                 switch(type){
                     case Types.LONGVARBINARY: type = Types.VARBINARY; break;
                     case Types.LONGVARCHAR: type = Types.VARCHAR; break;
                     default: break; //do nothing
                 }
             }
            switch (type) {
                // Written as a single zero byte, whatever the parameter's value.
                case -999 :
                    data = new byte[] {0};
                    writerInUse.writeCLR(data, 0, data.length);
                    break;

                case Types.VARBINARY :
                case Types.BINARY :
                    // A getBytes that fails or returns null sends an empty value, so the slot is
                    // still present in the stream.
                    try {
                        data = p1.getBytes(-1, baseexcepts);
                    } catch (SQLException ex) {
                        data = nullValue;
                    }
                    if (data == null)
                        data = nullValue;
                    writerInUse.writeCLR(data, 0, data.length);
                    break;
                
                // Long binary values are not written here; only the stream is kept, and it is
                // written after all other parameters.
                case Types.LONGVARBINARY :
                   //get the InputStream from the parameter
                    binary_stream = null;
                    try{
                        binary_stream = p1.getBinaryStream(-1, myImplStatement.implConn.connection, baseexcepts);
                    }catch(SQLException e){
                        binary_stream = new ByteArrayInputStream(nullValue);
                    }
                    if (binary_stream == null) // NULL: an empty value, so the row keeps its layout
                        binary_stream = new ByteArrayInputStream(nullValue);
                    break;
                // As with binary streams, the reader is only kept here; a failure or a null falls
                // back to an empty reader.
                case Types.LONGVARCHAR :
                     //get the Reader from the parameter
                char_stream = null;
                    try{
                        
                        char_stream = (Reader) p1.getCharacterStreamReader(-1, myImplStatement.implConn.connection, baseexcepts);
                    }catch(SQLException e){
                        char_stream = new StringReader("");
                    }
                    if (char_stream == null)
                        char_stream = new StringReader("");
                    break;
    
                case Types.BIT :
                    // True goes as the text 1 and false as 0, encoded in Cp1252 or, if that
                    // charset is missing, in the platform default.
                    if (p1.isNull()) {
                        data = nullValue;
                        
                    } else {
                        try {
                            s = (p1.getBoolean(baseexcepts)?"1":"0");
                            try {
                                 data = s.getBytes("Cp1252");
                            } catch (java.io.UnsupportedEncodingException ex) {
                                 data = s.getBytes();
                            }                            
                        } catch (SQLException ex) {
                            data = nullValue;
                        }
                    }
                    writerInUse.writeCLR(data, 0, data.length);
                    break;
    
                case Types.INTEGER :
                case Types.SMALLINT :
                case Types.TINYINT :
                case Types.BIGINT :
                    // Integers go as a length byte followed by the VNU bytes from OracleVNU; the
                    // 22-byte buffer is created once and reused across parameters and calls.
                    if (p1.isNull())
                        writerInUse.writeCLR(nullValue, 0, nullValue.length);
                    else {
                        long value = 0;
                        
                        try {
                            value = p1.getLong(baseexcepts);
                        } catch (SQLException ex1) {
                            writerInUse.writeCLR(nullValue, 0, nullValue.length);
                            break;
                        }
                        
                        if (vnuBuffer == null)
                            vnuBuffer = new byte[22];
                        int valuelen = OracleVNU.convertLongToVNU(vnuBuffer, value);
                        // The byte count returned by convertLongToVNU is written first, then
                        // exactly that many bytes of the buffer.
                        writerInUse.writeByte((byte)valuelen);
                        writerInUse.writeBytes(vnuBuffer, 0, valuelen);
                    }
                    break;
    
                case Types.FLOAT :
                case Types.REAL :
                case Types.DOUBLE :
                    if (p1.isNull())
                        writerInUse.writeCLR(nullValue, 0, nullValue.length);
                    else {
                        try {
                            // Double.toString output longer than 15 characters is replaced by the
                            // parameter's own string form; 0.30000000000000004, for example, has
                            // 19 characters, so getString is used instead.
                            s = Double.toString(p1.getDouble(baseexcepts));
                            if (s.length() > 15)
                                s = p1.getString(-1, baseexcepts); 
                            // without sendFloatParametersAsString an input value goes as NUMBER
                            if (!out && !myImplStatement.implConn.sendFloatParametersAsString) {
                                if (vnuBuffer == null)
                                    vnuBuffer = new byte[22];
                                // The chosen text is parsed back into a BigDecimal for VNU
                                // encoding; on the other branch the transliterator encodes the
                                // text, and returnedLength[0] says how many bytes of the result to
                                // send.
                                int valuelen = OracleVNU.convertBigDecimalToVNU(vnuBuffer, new BigDecimal(s));
                                writerInUse.writeByte((byte)valuelen);
                                writerInUse.writeBytes(vnuBuffer, 0, valuelen);
                            } else
                            writerInUse.writeCLR(writerInUse.getTransliterator().encode(s, returnedLength), 
                                                    0, returnedLength[0]);
                        } catch (SQLException ex) {
                            writerInUse.writeCLR(nullValue, 0, nullValue.length);
                        }
                    }
                    break;
    
                case Types.DATE :
                case Types.TIME :
                case Types.TIMESTAMP :
                    if (p1.isNull())
                        writerInUse.writeCLR(nullValue, 0, nullValue.length);
                    else {
                        try {
                            // Only TIMESTAMP values with a nonzero nanosecond part, on a
                            // connection whose oracleServerVersion is at least 900000000, use the
                            // 11-byte form; all others use 7 bytes and drop any part below a
                            // second.
                            boolean add7BytesFlag = false;
                            java.util.Date dateValue = null;
                            if ( p1.sqlType == Types.TIMESTAMP)
                            {
                                dateValue = p1.getTimestamp(baseexcepts);
                                Timestamp timestampValue = (Timestamp) dateValue;
                                if ( timestampValue.getNanos() > 0 && 
                                      myImplStatement.implConn.oracleServerVersion >= 900000000L)
                                    add7BytesFlag = true;
                            }
                            else if (p1.sqlType == Types.TIME)
                                dateValue = p1.getTime(baseexcepts);
                            else
                                dateValue = p1.getDate(baseexcepts);
                            // The fields come from a default Calendar, so the parts are taken in
                            // the JVM's default time zone.
                            Calendar calendarDate = Calendar.getInstance();
                            calendarDate.setTime(dateValue);                            
                            int year =  calendarDate.get(Calendar.YEAR);
    
                            // Century and year of century each get 100 added, the month becomes
                            // 1-based, and hour, minute and second each get 1 added; 2024-03-07
                            // 13:05:09 gives the bytes 120, 124, 3, 7, 14, 6, 10.
                            oracleDateArray[0] = (byte)(year / 100 + 100);
                            oracleDateArray[1] = (byte)(year % 100 + 100);
                            oracleDateArray[2] = (byte)(calendarDate.get(Calendar.MONTH) + 1); //month
                            oracleDateArray[3] = (byte)(calendarDate.get(Calendar.DATE)); //day
                            oracleDateArray[4] = (byte)(calendarDate.get(Calendar.HOUR_OF_DAY) + 1); //hour
                            oracleDateArray[5] = (byte)(calendarDate.get(Calendar.MINUTE) + 1); //minute
                            oracleDateArray[6] = (byte)(calendarDate.get(Calendar.SECOND) + 1); //second
                            
                            if (add7BytesFlag){
                               int nanoSeconds = ((Timestamp)dateValue).getNanos();
                               // Nanoseconds follow as four big-endian bytes; 500000000
                               // (0x1DCD6500) gives 0x1D, 0xCD, 0x65, 0x00.
                               oracleDateArray[7] = (byte)(nanoSeconds >> 24);
                               oracleDateArray[8] = (byte)((nanoSeconds >> 16) & 0xff);
                               oracleDateArray[9] = (byte)((nanoSeconds >> 8) & 0xff);
                               oracleDateArray[10] = (byte)(nanoSeconds & 0xff);
                               writerInUse.writeCLR(oracleDateArray, 0, 11);
                            }else
                               writerInUse.writeCLR(oracleDateArray, 0, 7);
                        } catch (SQLException ex) {
                            writerInUse.writeCLR(nullValue, 0, nullValue.length);
                        }
                    }
                    break;
    
                case Types.BLOB :
                    // When getType() is 19 and the object is a BaseBlob, the bloblocator of its
                    // native implementation is sent. Other parameters send their own bytes. A
                    // missing implementation, a non-BaseBlob object or a null value sends an empty
                    // value.
                    data = null;
                    if (p1.getType() == 19)
                    {
                        if ( p1.getObject() instanceof BaseBlob)
                        {
                            BaseBlob blob = (BaseBlob) p1.getObject();
                            OracleImplBlob iBlob = (OracleImplBlob) blob.getNativeImplBlob();
                            if ( iBlob != null)
                                data = iBlob.bloblocator;
                            else
                                data = nullValue;
                        }
                        else
                            data = nullValue;
                    }
                    else
                    {
                        if (p1.isNull()) 
                            data = nullValue;
                        else
                            data = (byte[]) p1.getObject();
                    }                    
                    // The four-byte value 86 comes before every BLOB value, including an empty
                    // one.
                    writerInUse.writeB4(86);
                    writerInUse.writeCLR(data, 0, data.length);
                    break;
                    
                case Types.CLOB :
                    // Same choices as for BLOB, using getType() 20, BaseClob and cloblocator, and
                    // again preceded by 86.
                    data = null;
                    if (p1.getType() == 20)
                    {
                        if ( p1.getObject() instanceof BaseClob)
                        {
                            BaseClob clob = (BaseClob) p1.getObject();
                            OracleImplClob iClob = (OracleImplClob) clob.getNativeImplClob();
                            if ( iClob != null)
                                data = iClob.cloblocator;
                            else
                                data = nullValue;
                        }
                        else
                            data = nullValue;
                    }
                    else
                    {
                        if (p1.isNull()) 
                            data = nullValue;
                        else
                            data = (byte[]) p1.getObject();
                    }                    
                    writerInUse.writeB4(86);
                    writerInUse.writeCLR(data, 0, data.length);
                    break;

                case Types.NUMERIC :
                case Types.DECIMAL :
                    // Input-only values go as VNU numbers; in/out values skip this block and fall
                    // through to default, where they are sent as text.
                    if (!out) {
                        if (p1.isNull())
                            writerInUse.writeCLR(nullValue, 0, nullValue.length);
                        else {
                            BigDecimal bdvalue = null;
                            try {
                                bdvalue = p1.getBigDecimal(baseexcepts);
                            } catch (SQLException ex1) {
                            }
                            
                            if (vnuBuffer == null)
                                vnuBuffer = new byte[22];
                            int valuelen = OracleVNU.convertBigDecimalToVNU(vnuBuffer, bdvalue);
                            writerInUse.writeByte((byte)valuelen);
                            writerInUse.writeBytes(vnuBuffer, 0, valuelen);
                        }
                        break;
                    }
                    // in/out numeric parameters are sent as strings
                    
                default : // 1/10/12

                    try {
                        // When getType() is 9, the value is formatted with Integer.toString, and a
                        // null one writes an empty value; any getter failure sends the empty
                        // string through the transliterator.
                        if (p1.getType() == 9) // integer parameter
                        {
                            if (p1.isNull()) // a null integer is sent as null
                                s = null;
                            else
                                s = Integer.toString(p1.getInteger(baseexcepts));
                        }
                        else
                            s = p1.getString(-1, baseexcepts);
                    } catch (SQLException ex) {
                        s = "";
                    }
                    if (s == null)
                        writerInUse.writeCLR(nullValue,0, nullValue.length);
                    else
                        writerInUse.writeCLR(writerInUse.getTransliterator().encode(s, returnedLength), 
                                            0, returnedLength[0]);
                    break;
            }
        }
        
        // write the binary stream
        if (binary_stream != null){
            writerInUse.writeCLR(binary_stream);
            return;
        }
        
        if (char_stream != null){
            
             // a reader that is no wrapper (the empty fallback) has no characters
             int length = (char_stream instanceof BaseCharacterStreamWrapper)
                     ? (int)((BaseCharacterStreamWrapper)char_stream).length() : 0;
             // The output stream receives the character count, and the same count is passed to the
             // transliterator, which encodes the reader into that stream.
             OutputStream outStream = writerInUse.getCLROutputStream(writerInUse, length);
             writerInUse.getTransliterator().encode(char_stream, length, outStream);
             
            // the outStream is no longer used to write data to the socket so
            // any remaining data has to be flushed off the underlying buffer
            try{outStream.flush();}catch(IOException e){throw new UtilException(1001, e.getMessage());}
            return;
        }
        return;
    }
        


    // methods related to reading data; implementation of superclass abstract methods


    public void streamIn(OracleDataProvider reader) throws UtilException, SQLException{

        // Stored so that getReader and the read helpers use the same provider afterwards.
        this.readerInUse = reader;
        
        // Column mode takes priority: when cols is set, parameters are not read even if params is
        // also set.
        if (cols != null) {  // currently executed statement was a SELECT command
            //
            // proper buffer length shall be allocated
            //
            for (int i = 0; i < nrOfCols; i++) {
                // Columns are read in order from 1 to nrOfCols, one value each, and the value is
                // left on the column object.
                OracleColumn ocol = (OracleColumn)cols.get(i + 1);
                int ociType = ocol.OCINativeType;
                int lendata = 0;
                // Reads that have no row buffer are capped at the smaller of the column precision
                // and 4000; precision 10 asks readCLR for 10 bytes.
                int len = Math.min(ocol.precision, 4000);
                
                if (ociType == 2007){ //refcursor
                    //read from the tty the var-len length fields
                    int ll1 = readerInUse.readB4();
                    if ( ll1 > 0 )
                        readerInUse.readCLR(ll1);
                    int ll2 = readerInUse.readB4();
                    if( ll2 > 0)
                        readerInUse.readCLR(ll2);
                    int ll3 = readerInUse.readB4();
                    if( ll3 > 0)
                        readerInUse.readCLR(ll3);
                                        
                    int one =  readerInUse.readB2();  //reads one, just discard it
                    
                    int ll = readerInUse.readB4(); //read the length of the cursor descriptor in the cursor
                    one = readerInUse.readB2();   //read one, just discard it
                    //now read the cursor descriptor
                    
                    if ( ll > 0)
                    {
                        // Only the 86 bytes starting at offset 8 of the descriptor are kept, so ll
                        // must be at least 94; ocol.len becomes 86.
                        ocol.data = readerInUse.readCLR(ll); 
                        // take from the desc. length and actual ref. cursor the one we need 
                        byte [] tmpCursor = new byte[64 + 22];
                        System.arraycopy(ocol.data, 8, tmpCursor, 0, tmpCursor.length);
                        ocol.data = tmpCursor;
                        ocol.len = ocol.data.length;
                    }
                    else
                        ocol.data = nullValue;
                    
                }else {
                
                    // LOB types carry a four-byte length first; a length of zero or less reads no
                    // data bytes.
                    if (ociType == 112 || ociType == 113 || ociType == 114) {  // clob, blob, bfile
                        // need first to get length to expect
                        lendata = readerInUse.readB4();
                        // A length of zero or less leaves ocol.data and ocol.len unchanged.
                        if (lendata > 0) {
                            ocol.data = readerInUse.readCLR(lendata);
                            ocol.len = ocol.data.length;
                        }
                    } else {
                        if (CurrentRow != null) {
                            // The row's existing buffer for this column is offered to readCLR
                            // through TmpBuf, and the buffer and length that readCLR leaves in
                            // TmpBuf and TmpLen become the column value.
                            TmpBuf[0] = CurrentRow[Offset + i];
                            readerInUse.readCLR(TmpBuf, TmpLen);
                            ocol.data = TmpBuf[0];
                            ocol.len = TmpLen[0];
                        } else {
                            // Without a row buffer, each value gets a new array from readCLR(len).
                            ocol.data = readerInUse.readCLR(len);
                            ocol.len = ocol.data.length;
                        }
                    }
                }

                // The indicator follows every column value, including ref cursors and LOBs. A
                // nonzero indicator marks the row slot null with length -1 and leaves its old
                // buffer in place.
                ocol.indicator = readerInUse.readB2();
                if (CurrentRow != null) {
                    if (ocol.indicator != 0)
                        CurrentLen[Offset + i] = -1;
                    else {
                        // The row slot takes the array read for the column, which may be the
                        // buffer handed in or a different one.
                        CurrentRow[Offset + i] = ocol.data;
                        CurrentLen[Offset + i] = ocol.len;
                    }
                }
                
            }
        } else {  // output parameters of the currently executed statement
            byte [] data = null;
            if (params != null) {
                int count = params.count();
                BaseParameter oparam;
                // firstParameter and readExtraByte handle the one-byte field that follows
                // dynamically bound values. With max lengths 100, 32767, 32767 and 100 and all
                // four parameters having outputs, no extra byte is read for the first. The second
                // reads a byte before its value. The third and fourth each read one at the top of
                // the loop, because the parameter before them was dynamic.
                boolean firstParameter = true;
                boolean readExtraByte = false;
                for (int i = 0; i < count; i++) {
                    BaseParameter param = null;
                    boolean isIn;
                
                    // if last parameter was dynamically bound, then now
                    // we should first extract the bytes-following len
                    if (readExtraByte)
                        readerInUse.readByte(); //do not store or use its value
                    
                    //need to check if current parameter is dynamically bound; i.e max_len == 32767
                    if (oAll7 != null && oAll7.getParamMaxLength(i) == 32767 ){
                            //then we have a dynamically bound parameter here like a long
                            
                            //however, do not issue a readByte for bytes_len_following if
                            //    this is the first parameter we are reading, 
                            // or if the previous parameter we read was dynamic bound
                            //    (because we've already read out the byte)
                            if (!firstParameter && !readExtraByte){
                                readerInUse.readByte(); //do not store or use the value of this byte
                            }
                            readExtraByte = true;
                    }else{
                        // current parameter not dynamically bound, do nothing
                        readExtraByte = false;
                    }

                    // A parameter without an output slot reads nothing, but it has already set or
                    // cleared readExtraByte above, and firstParameter keeps its value because
                    // continue skips the line that clears it.
                    oparam = params.getOutput(i + 1);
                    if (oparam == null)
                        continue;

                    isIn = (params.getInput(i + 1) != null);
                    param = oparam;

                    switch (param.sqlType) {
                        // The first byte gives a length of 1 or 2, and the next one or two bytes
                        // give the value, so 2, 0x01, 0x2C sets 300. Any other first byte, or no
                        // data, sets null, and the indicator is read but not used.
                        case -999:
                            data = readerInUse.readCLR(0);
                            if (data.length > 0) {
                                switch (data[0]) {
                                    case 1:
                                        param.setShort((short)(data[1] & 0xff));
                                        break;
                                    case 2:
                                        param.setShort((short)((data[1] & 0xff) * 256 + (data[2] & 0xff)));
                                        break;
                                    default:
                                        param.setNull(3);
                                        break;
                                }
                            }
                            else
                                param.setNull(3);
                            readerInUse.readB2();
                            break;

                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BINARY :
                            // Binary outputs are read with readCLR(4000) and stored before the
                            // indicator is checked, so a nonzero indicator replaces them with
                            // null.
                            byte [] temp = readerInUse.readCLR(4000);
                            param.setBytes(temp);
                            int hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(2);
                            break;
                        
                        case Types.INTEGER :
                        case Types.SMALLINT :
                        case Types.TINYINT :
                        case Types.BIGINT :
                            // Integer outputs are read with readCLR(22) as VNU bytes and converted
                            // with convertVNUToLong when the indicator is zero.
                            data = readerInUse.readCLR(22);
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(4);
                            else
                                param.setLong(OracleVNU.convertVNUToLong(data, data.length, baseexcepts));
                            break;
    
                        case Types.DECIMAL :
                        case Types.NUMERIC :
                            // In/out numbers, which streamOut sent as text, are read with
                            // readCLR(200) and decoded by the transliterator; a positive scale
                            // rounds half up, so 3.14159 with scale 2 becomes 3.14. Output-only
                            // numbers come back as VNU bytes and are turned into a string with the
                            // parameter's scale.
                            if (isIn) {
                                data = readerInUse.readCLR(200);
                                if (data.length == 0)
                                    param.setNull(8);
                                else {
                                    param.setBigDecimal(new BigDecimal(readerInUse.getTransliterator().decode(data, 0, data.length)));
                                    if (param.scale > 0)
                                        param.setBigDecimal(((BigDecimal)param.getObject()).setScale(param.scale, BigDecimal.ROUND_HALF_UP));
                                }
                                hasNullIndicator = readerInUse.readB2();
                                if (hasNullIndicator != 0)
                                    param.setNull(8);
                            }
                            else {
                                data = readerInUse.readCLR(22);
                                hasNullIndicator = readerInUse.readB2();
                                if (hasNullIndicator != 0)
                                    param.setNull(8);
                                else
                                    param.setString(OracleVNU.convertVNUToString(data, 0, data.length, param.scale));
                            }
                            break;
    
                        case Types.DATE :
                            // The 7 date bytes are turned into a JDBC value by ORADate2JDBCDate; a
                            // nonzero indicator stores a null Date.
                            data = readerInUse.readCLR(7);
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setDate(null);
                            else
                                param.setDate(new java.sql.Date(OracleImplResultset.ORADate2JDBCDate(data).getTime()));
                            break;
    
                        case Types.TIME :
                            data = readerInUse.readCLR(7);
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(12);
                            else {
                                // The date part is reset to 1970-01-01 (year 70, month 0, day 1),
                                // so only the time of day remains.
                                Timestamp timedate = OracleImplResultset.ORADate2JDBCDate(data);
                                timedate.setYear(70);
                                timedate.setMonth(0);
                                timedate.setDate(1);
                                param.setTime(new java.sql.Time(timedate.getTime()));
                            }
                            break;
    
                        case Types.TIMESTAMP :
                            // Read like DATE, but the converted Timestamp is stored whole, date
                            // part included.
                            data = readerInUse.readCLR(7);
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(13);
                            else
                                param.setTimestamp(OracleImplResultset.ORADate2JDBCDate(data));
                            break;
                        
                        case Types.CLOB:
                            // Any nonzero length, negative ones included, reads the locator with
                            // readCLR(86) and wraps it for the statement and the connection's
                            // reported charset.
                            int lendata = readerInUse.readB4();
                            //if lendata is 0 then it is a new empty clob.
                            if (lendata == 0)
                                param.setNull(20); //if it isnull
                            else
                                param.setClob(new OracleImplClob(readerInUse.readCLR(86),
                                                            myImplStatement, myImplStatement.implConn.originalReportedOraCharset));
                            
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(20);
                            //massage the param to have the correct sql type
                            if (param.scale > 0)
                            {
                                // A positive scale is taken as a type code offset by 1000, so
                                // scale 1012 gives sqlType 12, and the scale is then cleared.
                                param.sqlType = param.scale - 1000;
                                param.scale = 0;
                            }
                            break;
                        case Types.BLOB:
                            // Same layout as CLOB; the locator goes into an OracleImplBlob that
                            // takes only the statement.
                            lendata = readerInUse.readB4();
                            //if lendata is 0 then it is a new empty blob.
                            if (lendata == 0)
                                param.setNull(19); //if it isnull
                            else
                                param.setBlob(new OracleImplBlob(readerInUse.readCLR(86),
                                                            myImplStatement));
                            
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(19);
                            //massage the param to have the correct sql type
                            if (param.scale > 0)
                            {
                                param.sqlType = param.scale - 1000;
                                param.scale = 0;
                            }
                            break;
                        default : // 1/10/12
                            // Other types are read with readCLR(4000) and decoded as text before
                            // the indicator is checked; a nonzero indicator then sets null over
                            // the string.
                            byte [] temp1 = readerInUse.readCLR(4000);
                            param.setString(readerInUse.getTransliterator().decode(temp1, 0, temp1.length));
                            hasNullIndicator = readerInUse.readB2();
                            if (hasNullIndicator != 0)
                                param.setNull(10);
                            break;
                    }
                    
                    //if we get here, then we know the current parameter is not the first one
                    firstParameter = false;
                }
            }
        }
    }
    
}
// end of TTIRXDDataPacket
