/*
 * Reads a server reply from the connection socket as one continuous byte stream, even though it
 * arrives as a series of packets, each with an 8-byte header giving its size and type. Each header
 * goes into packetHeader and each body into primaryPacketData. The stream methods readByte,
 * readBytes, skipByte and skipBytes fetch the next packet whenever the current body runs out, so
 * the value decoders built on them (readB2, readB4, readSB8, the CLR readers, readVCS) never see
 * packet edges. bufferAllData can copy the rest of a reply into a queue, after which reads are
 * served from there. providerstatus records the current source, and empty, discardReply and
 * notifyLastPacket return it to EMPTY.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilBufferedDataQueue;
import com.lansadex.util.UtilDebug;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

public class OracleDataProvider
{
  private static String footprint = "$Revision:   1.15.1.2  $";
  // end class variables

  // begin instance variables
  int currentNSPTPacketType = -1;   
  
  private OracleNet8Communication comm;
  private InputStream socketInputStream;
  public UtilTransliterator transliterator;
  public UtilTransliterator transliteratorForNationalCharset;
  
  /**
   * Receives the 8-byte header of each packet: bytes 0-1 hold the whole packet size big-endian,
   * header included, and byte 4 holds the packet type.
   */
  private byte[] packetHeader;
  /**
   * Holds the body of the current packet, which is its size minus 8. It starts at 2048 bytes and
   * is replaced by a larger array when a body exceeds it; it is never shrunk.
   */
  private byte[] primaryPacketData;
  /**
   * Created on first use by bufferAllData; once providerstatus is WIRECONTENTIONBUFFER, stream
   * reads that find no packet data are served from this queue.
   */
  private UtilBufferedDataQueue wireContentionBuffer;
  /**
   * Size of the last packet as given by its header. bufferAllData and empty compare it with
   * comm.maxReceivedPacketSize to decide whether another packet follows, and a failed timed
   * receive sets it to 0, which ends those loops.
   */
  private int currentPacketSize;
  /**
   * Count of valid body bytes in primaryPacketData; the next field is the read position, and the
   * packet is used up when the two are equal.
   */
  private int numBytesInPrimaryPacketBuffer;
  private int numBytesReadFromPrimaryPacketBuffer;
  /**
   * Zero-length array returned by readCLR(int) and readVCS for no-data or zero-length values;
   * every such return is this same shared instance.
   */
  private static byte[] nullValue = new byte[0];
  /**
   * Holds EMPTY, PRIMARY or WIRECONTENTIONBUFFER and decides where the stream reads turn once the
   * current packet body is used up.
   */
  private int providerstatus;
  
  static final int EMPTY = 0;
  static final int PRIMARY = 1;
  static final int WIRECONTENTIONBUFFER = 2;
  //end instance variables

  // begin constructor
  public OracleDataProvider(OracleNet8Communication comm)
  {
    this.comm = comm;
    transliterator = this.comm.transliterator;
    transliteratorForNationalCharset = this.comm.transliteratorForNationalCharset;
    
    // An exception from getInputStream is ignored here, leaving socketInputStream null.
    try
    { socketInputStream = this.comm.socket.getInputStream(); }
    catch (Exception e){}
    currentNSPTPacketType = -1;
    
    packetHeader = new byte[8];
    primaryPacketData = new byte[2048];
    
    numBytesInPrimaryPacketBuffer = 0;
    numBytesReadFromPrimaryPacketBuffer = 0;
    
    providerstatus = EMPTY;
    
  }
  // end constructor
  
  // begin instance methods

  /********Data Packet level read methods*************/
  public final boolean readBoolean() throws UtilException
  { return readByte() != 0; }
  
  /**
   * The first byte says how many big-endian magnitude bytes follow (0, 1 or 2); -127 and -126
   * (0x81, 0x82) mean one or two bytes of a negated value. For example 0x02 0x01 0x2C gives 300
   * and 0x81 0x05 gives -5. Any other prefix trips the debug assertion and returns 0.
   */
  public final short readB2() throws UtilException
  {
    int  b1;
    switch (b1 = readByte())
    {
      case 0 :
        return  0;
      case 1 :
        return  (short)(readByte() & 0xFF);
      case 2 :
        // The high byte is not masked, but the cast to short keeps only the low 16 bits, so its
        // sign extension has no effect.
        return  (short)((readByte() << 8) + (readByte() & 0xFF)); 
      case -127 :
        return (short)-(readByte() & 0xFF);
      case -126 :
        return (short)-((readByte() << 8) + (readByte() & 0xFF));
      default :
        UtilDebug.assert_("Unexpected length indicator for readB2",false);
        return 0;
    }
  }

  /**
   * Same prefix scheme as readB2 for up to four unsigned big-endian bytes, with no negative
   * prefixes; 0x03 0x01 0x00 0x00 gives 65536. With four bytes, a top byte of 0x80 or more lands
   * in bit 31 and the result is negative.
   */
  public final int readB4() throws UtilException
  {
    int b1;
    switch (b1 = readByte())
    {
      case 0 :
        return  0;
      case 1 :
        return  (readByte() & 0xFF);
      case 2 :
        return  (((readByte() & 0xFF) << 8) +
           (readByte() & 0xFF));
      case 3 :
        return  (((readByte() & 0xFF) << 16) +
           ((readByte() & 0xFF) << 8) +
           (readByte() & 0xFF));
      case 4 :
        return  (((readByte() & 0xFF) << 24) |
           ((readByte() & 0xFF) << 16) |
           ((readByte() & 0xFF) << 8) |
           (readByte() & 0xFF));
      default :
        UtilDebug.assert_("Unexpected length indicator for readB4",false);
        return 0;
    }
  }
  
  /**
   * The low seven bits of the prefix give a byte count from 0 to 8 and the high bit negates the
   * result. For example 0x82 0x01 0x00 reads two bytes, builds 256 and returns -256.
   */
  public final long readSB8() throws UtilException
  {
    int b1 = readByte();
    boolean isNeg=false;
    // the high bit of the length indicator marks a negative value
    if (b1 < 0)
    {
      b1 &= 0x7f;
      isNeg = true;
    }
    switch (b1)
    {
      case 0 :
        return  0;
        
      case 1 :
      case 2 :		  
      case 3 :
      case 4 :
      case 5 :
      case 6 :
      case 7 :
      case 8 :
      {
        long retval=0;
        // The tests are cumulative, so for b1 bytes exactly the b1 lowest shifts run, most
        // significant byte first.
        if( b1 == 8 )
                retval |= ((long)(readByte() & 0xFF))<<56;
        if( b1 >= 7 )
                retval |= ((long)(readByte() & 0xFF))<<48;
        if( b1 >= 6 )
                retval |= ((long)(readByte() & 0xFF))<<40;
        if( b1 >= 5 )
                retval |= ((long)(readByte() & 0xFF))<<32;
        if( b1 >= 4 )
                retval |= ((long)(readByte() & 0xFF))<<24;
        if( b1 >= 3 )
                retval |= ((long)(readByte() & 0xFF))<<16;
        if( b1 >= 2 )
            retval |= ((long)(readByte() & 0xFF))<<8;
        if( b1 >= 1 )
            retval |= ((long)(readByte() & 0xFF));
  
        return isNeg ? -retval : retval;
      }
        
      default :
        UtilDebug.assert_("Unexpected length indicator for readSB8",false);
        return 0;
    }
  }


 /**
  * Reads one CLR value into buf at offset and returns its length. The first byte is 0, 0xFD or
  * 0xFF for a value with no data, which returns 0 just like an empty value. It is 0xFE for chunked
  * data, and otherwise it is the length of a single chunk of 1 to 252 bytes. buf is never grown,
  * so the caller must leave room.
  */
 public int readCLRInBuf(byte buf[],int offset, int maxlen) throws UtilException
 {
    short chunkLength;
    boolean correctValue;                                                             
    boolean first = true;
    
   //return end of data indication for chunked packets
    int runningTotal = offset;
    // Masking with 0xFF maps the signed byte to 0-255 so that the 0xFD, 0xFE and 0xFF comparisons
    // can match.
    switch (chunkLength = (short)(readByte() & 0xFF) )
    {
      //special length indicators
      case 0 :
      case 0xFD :
      case 0xFF :   
        return 0;
          
      default :
      {
        if (chunkLength != 0xFE)
        {
           readBytes(buf,offset,chunkLength);
           runningTotal = offset + chunkLength;
           return  (runningTotal - offset);
        }       
        else
        {  
            // Chunked form: length-prefixed chunks ended by a zero length byte. If the first chunk
            // is shorter than 65 bytes, a later 0xFE length byte is treated as a marker and the
            // byte after it is used as the length; a 0xFF chunk turns that handling off again.
            correctValue = true;
            //read the first chunk's length
                  chunkLength =  (short)(readByte() & 0xFF );
               
             //read chunks until end of data chunk length indicator is
            while (chunkLength > 0)
              {
                // correctValue starts true and is only changed after this test, so a 0xFE as the
                // very first chunk length is read as a 254-byte chunk.
                if (chunkLength == 0xFE && !correctValue)
                   chunkLength =(short)(readByte() & 0xFF );
                
                if (chunkLength == 0xFF)
                    correctValue = true;
                if (chunkLength < 65 && first )
                    correctValue =  false;
                
                first = false;
                     //   read the chunk of data
                runningTotal = runningTotal + readBytes(buf,runningTotal,chunkLength);
                    // read in the next chunk of data's length
                    chunkLength =  (short)(readByte() & 0xFF);
                }
             //at this point, we have no more data in our stream
             return  (runningTotal - offset);
        }// else
     }// default
    }//switch

 }// readCLRInBuf()
  
/**
 * Same CLR grammar as readCLRInBuf, using one-element arrays as in/out parameters. buf[0] is
 * reused when it is large enough and replaced when it is not, and len[0] receives the value
 * length, or -1 for the no-data indicators.
 */
public void readCLR(byte buf[][],int len[]) throws UtilException
  {
    short chunkLength;
    boolean correctValue;                                                             
    boolean first = true;
    
   //return end of data indication for chunked packets
    int runningTotal = 0;
    switch (chunkLength = (short)(readByte() & 0xFF) )
    {
      //special length indicators
      case 0 :
      case 0xFD :
      case 0xFF :   
        len[0] = -1;
        return;
          
      default :
      {
        if (chunkLength != 0xFE)
        {
            // A single-chunk value gets an exact-size array only when buf[0] is null or too small.
            // A larger existing array is kept, so any bytes past len[0] are left over from earlier
            // reads.
            if ((buf[0] == null) ||(buf[0].length < chunkLength))
                buf[0] = new byte[chunkLength];
            
           readBytes(buf[0],0,chunkLength);
           len[0] = chunkLength;
           return;
        }
        else
        {  
            correctValue = true;
            // Chunked values start from 256 bytes when the caller supplies no array.
            if (buf[0] == null)
            buf[0] = new byte[256];
               
            chunkLength =  (short)(readByte() & 0xFF );
           while (chunkLength > 0)
              {
                if (chunkLength == 0xFE && !correctValue)
                   chunkLength =(short)(readByte() & 0xFF );
                
                if (chunkLength == 0xFF)
                    correctValue = true;
                if (chunkLength < 65 && first )
                    correctValue =  false;
                 first = false;                                              
               
                // An array under 255 bytes is resized to exactly the bytes needed, while a larger
                // one grows eightfold. For example a 100-byte array holding 80 bytes becomes 144
                // bytes for a 64-byte chunk, and a 256-byte array holding 200 becomes 2048 for a
                // 100-byte chunk. Because a chunk is at most 255 bytes, one eightfold step always
                // makes room.
                if ((runningTotal + chunkLength) > buf[0].length)
                {
                  byte[] b = new byte[ (buf[0].length < 255) ?
                  runningTotal + chunkLength : buf[0].length * 8];
                  System.arraycopy(buf[0],0,b,0,buf[0].length);
                  buf[0] = b;
                }
                runningTotal = runningTotal + readBytes(buf[0],runningTotal,chunkLength);                                                                                      
                chunkLength =  (short)(readByte() & 0xFF);
             }
             //at this point, we have no more data in our stream
             len[0] =  runningTotal;
             return;
        }// else
     }// default
    }//switch

  }// readCLR()

  /**
   * Returns a new array of exactly the value's length, or nullValue for the no-data indicators.
   * For chunked data, size is the starting capacity of a scratch array; the result is trimmed to
   * runningTotal at the end.
   */
  public byte[] readCLR(int size) throws UtilException
  {
    short chunkLength;

    boolean correctValue;                                                             
    boolean first = true;

    byte[]       result = null;
   //return end of data indication for chunked packets
    switch (chunkLength = (short)(readByte() & 0xFF) )
    {
      //special length indicators
      case 0 :
      case 0xFD :
      case 0xFF :   
        return nullValue;
          
      default :
      {
        if (chunkLength != 0xFE)
        {
           result = new byte[chunkLength];
           readBytes(result,0,chunkLength);
           return result;
        }
        else
        {  
            correctValue = true;
            int runningTotal = 0;                              
            byte[] subBuf = new byte[size];
                                                                                         
            chunkLength =  (short)(readByte() & 0xFF );
            while (chunkLength > 0)
              {
                if (chunkLength == 0xFE && !correctValue)
                   chunkLength =(short)(readByte() & 0xFF );
                
                if (chunkLength == 0xFF)
                    correctValue = true;
                if (chunkLength < 65 && first )
                    correctValue =  false;
                 first = false;                                              
               
                if ((runningTotal + chunkLength) > size)
                {
                  // The capacity is multiplied by eight and the data copied across; for example
                  // with size 100, 90 bytes read and a 20-byte chunk next, the scratch array
                  // becomes 800 bytes.
                  byte[] b = new byte[ size * 8];
                  System.arraycopy(subBuf,0,b,0,size);
                  size *= 8;
                  subBuf = b;
                }
                runningTotal += readBytes(subBuf,runningTotal,chunkLength);                                                                                      
                chunkLength =  (short)(readByte() & 0xFF);
             }
             //at this point, we have no more data in our stream
            result =  new byte[runningTotal];
            System.arraycopy(subBuf,0,result,0,runningTotal);
            return result;
            
        }// else
     }// default
    }//switch

  }// readCLR()

  /**
   * Consumes one CLR value without storing it, following the same indicators and chunk rules as
   * the readers above, so the stream is left just past the value.
   */
  public void skipCLR() throws UtilException
  {
    short chunkLength;

    boolean correctValue;                                                             
    boolean first = true;

   //return end of data indication for chunked packets
    switch (chunkLength = (short)(readByte() & 0xFF) )
    {
      //special length indicators
      case 0 :
      case 0xFD :
      case 0xFF :   
          return;
          
      default :
      {
        if (chunkLength != 0xFE)
        {
           skipBytes(chunkLength);
           return;
        }
        else
        {  
            correctValue = true;
            chunkLength =  (short)(readByte() & 0xFF );
            while (chunkLength > 0)
              {
                if (chunkLength == 0xFE && !correctValue)
                   chunkLength =(short)(readByte() & 0xFF );
                
                if (chunkLength == 0xFF)
                    correctValue = true;
                if (chunkLength < 65 && first )
                    correctValue =  false;
                 first = false;                                              
                skipBytes(chunkLength);
                chunkLength =  (short)(readByte() & 0xFF);
             }
             //at this point, we have no more data in our stream
            
        }// else
     }// default
    }//switch
  }// skipCLR()
    

  /**
   * Reads a B4 length and then the CLR value. A length of 0 returns nullValue without reading
   * further; any other length only sets the starting capacity passed to readCLR(int). For example
   * 0x01 0x0A gives 10, then the CLR bytes follow.
   */
  public byte[] readVCS() throws UtilException
  {
    int size = readB4();
    if (size == 0)
        return nullValue;
    return readCLR(size);
  }
  
  /**
   * Unlike readByte, it takes both bytes straight from primaryPacketData and never fetches a
   * following packet.
   */
  public final short readInt16BIG() throws UtilException
  {
    short result;
    result =  (short) ((((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) << 8)) +
               (primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF));
    return  result;
  }
  /**
   * Little-endian, unlike readInt16BIG: bytes 01 00 00 00 give 1. All four bytes must lie in the
   * current packet body; otherwise it throws UnsupportedOperationException instead of fetching the
   * next packet.
   */
  public final int readInt32() throws UtilException{

      if( ( numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer ) >= 4)
      {
        return (primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) +
           ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) << 8) +
           ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) << 16) + 
           ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) << 24) ;           
      }
      else
      {
        if (providerstatus == PRIMARY)
        {
          throw new UnsupportedOperationException("Method readInt32() on with split packets not yet implemented.");
        }
        else 
        {
          throw new UnsupportedOperationException("Method readInt32() on wirecontentionBuffer not yet implemented.");
        }
      }
   

  }

  /**
   * Little-endian two-byte read, so 0x2C 0x01 gives 300, limited to the current packet body in the
   * same way as readInt32.
   */
  public final short readInt16() throws UtilException
  {
    if( ( numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer ) >= 2)
    {
    return (short)((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) +
           ((primaryPacketData[numBytesReadFromPrimaryPacketBuffer++] & 0xFF) << 8));
    }
    else
    {
      if (providerstatus == PRIMARY)
      {
        throw new UnsupportedOperationException("Method readInt16() on with 2 bytes split not yet implemented.");
      }
      else {
        throw new UnsupportedOperationException("Method getByte() on wirecontentionBuffer not yet implemented.");
      }
    }// else
  }
  /**
   * Runs right after a new packet body is loaded during a stream read: for packets whose header
   * type byte is 6, the first two body bytes are passed over before reading resumes.
   */
  private final void processNSPTDAHeader(){
    
    if( currentNSPTPacketType == 6 )
      numBytesReadFromPrimaryPacketBuffer+=2;
  }
  public final byte readInt8BIG() throws UtilException{
    return readByte();
  }
  /**
   * Decodes len bytes of the current body as Cp1252 text, falling back to the platform default
   * charset if that encoding is unavailable. The bytes must fit in the current packet, or
   * UnsupportedOperationException is thrown.
   */
  public final String readString(int len) throws UtilException{
    if (( numBytesReadFromPrimaryPacketBuffer + len) <= numBytesInPrimaryPacketBuffer)
      {
      String s = null;
      try{
        s = new String(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,len,"Cp1252");
      } catch(UnsupportedEncodingException ex){
        s =  new String(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,len);
      }
      numBytesReadFromPrimaryPacketBuffer+=len;
      return s;
      
      }
    else 
    {
    throw new UnsupportedOperationException("Method readString() on spanning 2 packets or on wirecontentionBuffer" +
                                            " not yet implemented.");
    }
  }
  
  /***** Data Stream level read methods ****/


  
  public final byte readByte() throws UtilException{
    // The byte comes from the current body while any is left. In PRIMARY state, the next packet is
    // received (blocking) and its header handled before retrying. In WIRECONTENTIONBUFFER state,
    // one byte comes from the queue. In EMPTY state -1 is returned, which looks the same as a real
    // 0xFF byte.
    if ( numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer)
    {
      return primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
    }
    else
    {
      if( providerstatus == PRIMARY){
        
        // Situation where we have to read through the end of packet and start
        // step 1:
        receive();
        // step 2 hand handle the packet  
        processNSPTDAHeader();
        // step 3 read
        return readByte(); 
      }
      else if( providerstatus == WIRECONTENTIONBUFFER)
      { byte[] b = new byte[1]; wireContentionBuffer.read(b,0,1); return b[0]; }
      else
      { return -1;
      }
    }
  }
  
  /**
   * Copies len stream bytes into dest at offset and returns len, using a byte loop under 15 bytes
   * and System.arraycopy above. If the body is too short in PRIMARY state, it copies what is left,
   * receives the next packet and reads the rest recursively. For example with 10 bytes left and
   * len 25, 10 bytes come from this packet and 15 from the next. In any other state the whole read
   * goes to the queue and its count is returned.
   */
  public final int readBytes(byte[] dest, int offset, int len) throws UtilException{
    if (( numBytesReadFromPrimaryPacketBuffer + len) <= numBytesInPrimaryPacketBuffer)
    {
        if (len < 15 ) {
        for(int i = len; i > 0 ; i--)
          {  
            dest[offset++] = primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
          }// for i
        }// if len <15
        else {
          System.arraycopy(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,dest,offset,len);
          numBytesReadFromPrimaryPacketBuffer += len;
        }
      return len;
    }
    else

    { // step 1 copy over what we can
      if( providerstatus == PRIMARY){
      int lenRead = numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer;
      if (lenRead < 15 ) {
        for(int i =lenRead; i > 0 ; i--){
          dest[offset++] = primaryPacketData[numBytesReadFromPrimaryPacketBuffer++];
        }// for i
      }// if lenRead <15
      
      else {
      System.arraycopy(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,dest,offset,(numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer));
      // The byte loop already advances offset, so only the arraycopy branch adds lenRead here.
      offset +=lenRead;
      }//else
        // setp 2 get next packet  
       
        receive();
     
        // step 3 read
        processNSPTDAHeader();
       readBytes(dest,offset,len - lenRead);
       return len;
      }// if providerstatus == PRIMARY
      
      else
      {
        return wireContentionBuffer.read(dest,offset,len);
      }
     }// else
  }
  
  /**
   * Same fallbacks as readByte, except that in EMPTY state with nothing left it does nothing.
   */
  public final void skipByte() throws UtilException{
    if ( numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer)
      numBytesReadFromPrimaryPacketBuffer++;
    else
      if( providerstatus == PRIMARY)
      {  
        // Situation where we have to read through the end of packet and start
        // step 1:
        receive();
        // step 2 hand handle the packet  
        processNSPTDAHeader();
        // step 3 read
        skipByte();
        
      }  
      else if( providerstatus == WIRECONTENTIONBUFFER)
        wireContentionBuffer.skip(1);
  }
  
  /**
   * In PRIMARY state it crosses into as many following packets as len needs. In other states, when
   * the current body is too short, the whole len is skipped in the queue.
   */
  public final void skipBytes(int len) throws UtilException{
    int lenRead = 0;
    if (( numBytesReadFromPrimaryPacketBuffer + len) <= numBytesInPrimaryPacketBuffer)
      numBytesReadFromPrimaryPacketBuffer+=len;
    else

    {  // step 1 copy over what we can
      if( providerstatus == PRIMARY){
        lenRead = numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer;

        // setp 2 get next packet  
       
        receive();
     
        // step 3 read
        processNSPTDAHeader();
       skipBytes(len - lenRead);
      }// if providerstatus == PRIMARY
      
      else //providerStatus != PRIMARY
      {
       wireContentionBuffer.skip(len);
      }
    }
  }
  // end stream read methods


  public void setTransliterator(UtilTransliterator transliterator)
  {
    this.transliterator = transliterator;
  }
  public void setTransliteratorForNationalCharacterSet(UtilTransliterator transliteratorForNationalCharset)
  {
    this.transliteratorForNationalCharset = transliteratorForNationalCharset;
  }
  public UtilTransliterator getTransliterator()
  { return transliterator; }

  /**
   * Only acts in PRIMARY state. It copies the unread part of the current packet into the queue,
   * then each further packet received by the timed read, for as long as the last packet was at
   * least comm.maxReceivedPacketSize, which this code takes to mean more follow. It then clears
   * the packet counters and switches to WIRECONTENTIONBUFFER.
   */
  public void bufferAllData() throws UtilException
  {
    if( providerstatus == EMPTY)
      return;
    if( providerstatus == PRIMARY){
      if (wireContentionBuffer == null){
        // Created once and reused by later calls, so the data appends to whatever the queue still
        // holds.
        wireContentionBuffer = new UtilBufferedDataQueue(0);
      }
      if (numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer){
        wireContentionBuffer.write(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer);
      }
      
      while( currentPacketSize >= comm.maxReceivedPacketSize){

        // A failed timed receive sets currentPacketSize to 0, which ends the loop.
        if (receiveWithTimeout()){
        processNSPTDAHeader();
        wireContentionBuffer.write(primaryPacketData,numBytesReadFromPrimaryPacketBuffer,numBytesInPrimaryPacketBuffer - numBytesReadFromPrimaryPacketBuffer);
        }  
      }

      numBytesInPrimaryPacketBuffer = 0;
      numBytesReadFromPrimaryPacketBuffer = 0;

      providerstatus = WIRECONTENTIONBUFFER;
      return;
    }
    // if provider status != PRIMARY
    return;

  }// public void bufferAllData()

  /**
   * Moves to EMPTY only in PRIMARY state and only when the current body has been read to its end;
   * otherwise nothing changes.
   */
  public void notifyLastPacket(){
    if ((providerstatus == PRIMARY) &&
        (numBytesInPrimaryPacketBuffer == numBytesReadFromPrimaryPacketBuffer)) {
      numBytesInPrimaryPacketBuffer = 0;
      numBytesReadFromPrimaryPacketBuffer = 0;

      providerstatus = EMPTY;
    }
  }// notifyLastPacket method
/**
 * Drops the rest of the reply without decoding it. In PRIMARY state it keeps receiving while the
 * last packet was full size, and stops on a smaller packet or a failed timed receive. In any other
 * non-empty state it clears the queue. Either way it ends in EMPTY.
 */
public void empty() throws UtilException{
  if( providerstatus == EMPTY)
      return;
    if( providerstatus == PRIMARY){
      while( currentPacketSize >= comm.maxReceivedPacketSize){
        if (!receiveWithTimeout())
          currentPacketSize = 0;
      }
      numBytesInPrimaryPacketBuffer = 0;
      numBytesReadFromPrimaryPacketBuffer = 0;

      providerstatus = EMPTY;
      return;
    }
    
      if( wireContentionBuffer != null ){
        wireContentionBuffer.empty();
      }

      providerstatus = EMPTY;
      return;   
   

}// public void empty()

/**
 * Unlike empty, it ignores packet sizes: in PRIMARY state it keeps receiving packets until a
 * header read waits 100 ms with no data.
 */
public void discardReply () throws UtilException {
    if( providerstatus == EMPTY)
      return;
    if( providerstatus == PRIMARY){
      while( receivePacketWithTimeout() )
       //continue popping packets
      ;
      numBytesInPrimaryPacketBuffer = 0;
      numBytesReadFromPrimaryPacketBuffer = 0;

      providerstatus = EMPTY;
      return;
    }
   
      if( wireContentionBuffer != null ){
        wireContentionBuffer.empty();
      }

      providerstatus = EMPTY;
      return;   
    
 }




  /* PRIVATE SPECIFIC */
  private boolean ProcessPacketStartFromSocketWithTimeouts() throws UtilException
  {
    // Waits for a header using growing sleeps rather than a socket timeout. If 8 bytes are
    // available after 1 ms, it reads at once. Otherwise it sleeps 2, 4, 8 ms and so on until data
    // appears or the sleeps total at least 10000 ms, which takes at most 13 sleeps and 16382 ms.
    // Once any byte is available, the header read blocks until all 8 arrive.
    try
    {
      try
      { Thread.sleep(1); }
      catch (Exception e){}

      if (socketInputStream.available()>=8)
      {
        ProcessPacketStartFromSocket();
        return true;
      }
      else
      {
        int totalTime = 0;
        int time = 1;
        try
        { Thread.sleep(1); }
        catch (Exception e){}
        while((totalTime < 10000)&&(socketInputStream.available()==0))
        {
          time *= 2;
          totalTime += time;
          try
          { Thread.sleep(time); }
          catch (Exception e){}
        }
        if (socketInputStream.available()>0)
        {
          ProcessPacketStartFromSocket();
          return true;
        }
        else
          return false;
      }
     }
     catch(IOException e)
     { throw new UtilException(1001); }
  }
  
  /**
   * Loops because read may return fewer bytes than asked. End of stream raises UtilException 1001
   * and a socket timeout raises 1029. The size comes from bytes 0-1 big-endian, so 0x07 0xD0 gives
   * 2000.
   */
  private void ProcessPacketStartFromSocket() throws UtilException
  {
    try
    {      
      int TempPacketHeaderPtr = 0;
      int TempNumBytesToRead = 8;
      int retVal;
      while (TempNumBytesToRead > 0)
      {
        retVal = socketInputStream.read( packetHeader , TempPacketHeaderPtr , TempNumBytesToRead );
        if (retVal == -1)
          throw new UtilException(1001);
        TempPacketHeaderPtr += retVal;
        TempNumBytesToRead -= retVal;
      }
    }
    catch(InterruptedIOException iie)
    { throw new UtilException(1029); } //Timeout Error
    catch(IOException ie)
    { throw new UtilException(1001); }

    this.currentNSPTPacketType = packetHeader[4];

    currentPacketSize = (( packetHeader[0] & 0xff ) << 8) + ( packetHeader[1] & 0xff );

    // The shared limit only rises, and only up to 2019: a 2010-byte packet lifts the starting 2000
    // to 2010, while a 4000-byte one leaves it unchanged.
    if( (currentPacketSize > comm.maxReceivedPacketSize) && (currentPacketSize <= 2019))
    {
        comm.maxReceivedPacketSize =currentPacketSize; 
    }
  }

   /**
    * Reads exactly currentPacketSize minus 8 body bytes, looping over short reads, and resets the
    * read position to 0. A size of 8 or less reads nothing and leaves the body empty.
    */
   private final void populatePrimaryBuffer() throws UtilException
  {
    try
    {
      int TempNumBytesToRead = currentPacketSize-8;
      if (TempNumBytesToRead > primaryPacketData.length)
        primaryPacketData = new byte[TempNumBytesToRead];
      int offset = 0;
      int retVal;
      while (TempNumBytesToRead > 0)
      {
        retVal = socketInputStream.read( primaryPacketData , offset, TempNumBytesToRead );
        if (retVal == -1)
          throw new UtilException(1001);
        offset += retVal;
        TempNumBytesToRead -= retVal;
      }
        numBytesInPrimaryPacketBuffer = offset;
        numBytesReadFromPrimaryPacketBuffer = 0;
    }
    catch(IOException ie)
    { throw new UtilException(1001); }

       
  }

  /**
   * Only the header read has the 100 ms timeout. On a timeout it returns false and leaves the
   * buffer counters untouched. On success the timeout is set back to 0 (none) before the body is
   * read. The state becomes PRIMARY either way, and comm.maxReceivedPacketSize is not updated
   * here.
   */
  public final boolean receivePacketWithTimeout() throws UtilException {
    providerstatus = PRIMARY;
    boolean success = false;
    
    try
    { comm.socket.setSoTimeout(100); }
    catch (IOException ie)
    { throw new UtilException(1001); }
    
    
    try
    {
      int TempPacketHeaderPtr = 0;
      int TempNumBytesToRead = 8;
      int retVal;
      while (TempNumBytesToRead > 0)
      {
        retVal = socketInputStream.read( packetHeader , TempPacketHeaderPtr , TempNumBytesToRead );
        if (retVal == -1)
          throw new UtilException(1001);
        TempPacketHeaderPtr += retVal;
        TempNumBytesToRead -= retVal;
      }
      success = true;
    }
    catch(InterruptedIOException iie)
    { /* Do Nothing as this is timeout caught */ }
    catch(IOException ie)
    { throw new UtilException(1001); }

    try
    { comm.socket.setSoTimeout(0); }
    catch (IOException ie)
    { throw new UtilException(1001); }
        
    if (success){

      this.currentNSPTPacketType = packetHeader[4];
      currentPacketSize = (( packetHeader[0] & 0xff ) << 8) + ( packetHeader[1] & 0xff );
      populatePrimaryBuffer();
      return true;
    }
    else
      return false;
  }
  /**
   * On failure it zeroes currentPacketSize and both counters, so callers see an empty final
   * packet; the state is PRIMARY either way.
   */
  public final boolean receiveWithTimeout() throws UtilException {
    providerstatus = PRIMARY;
    if (ProcessPacketStartFromSocketWithTimeouts()){
      populatePrimaryBuffer();
      providerstatus = PRIMARY;
      return true;
    }
    else
    {
      currentPacketSize = 0;
      numBytesInPrimaryPacketBuffer=0;
      numBytesReadFromPrimaryPacketBuffer=0;
      return false;
    }
  }
  /**
   * Blocking receive of one packet, header then body, with no time limit of its own.
   */
  public final void receive() throws UtilException {
    providerstatus = PRIMARY;
    ProcessPacketStartFromSocket();
    populatePrimaryBuffer();
    providerstatus = PRIMARY;

     }// receive()
  
  /**
   * Counts only unread bytes of the current packet in PRIMARY state; data already moved to the
   * queue is not reported.
   */
  public boolean moreUnbufferedDataToReturn(){
    if( providerstatus == PRIMARY){
      return numBytesReadFromPrimaryPacketBuffer < numBytesInPrimaryPacketBuffer; 
    }// if status PRIMARY
    else {
      return false;
    }
  }// moreUnbufferedDataToReturn
}
