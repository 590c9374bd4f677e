/*
 * Holds one connection's socket, exception and warning objects, transliterators and packet size
 * limits, and creates a writer and a reader that both refer back to it. The reader copies the
 * transliterator fields as they stand at construction, so later assignments reach it only through
 * its own setters.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.jdbc.base.BaseExceptions;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.util.UtilTransliterator;

import java.net.Socket;
import java.sql.SQLException;

public class OracleNet8Communication
{
  private static String footprint = "$Revision:   3.10.1.0  $";

  // begin instance variables
  private  OracleDataProvider reader;
  private  OracleDataConsumer writer;
  /**
   * Set and returned by callers; nothing here uses it.
   */
  private  OracleDataProvider RegisteredReader = null;
  
  public BaseExceptions exceptions;
  public UtilTransliterator transliterator;
  public UtilTransliterator transliteratorForNationalCharset;
  public Socket socket;
  public int maxPacketSize = 2047;
  /**
   * Shared by every reader of this connection and raised by incoming headers up to 2019.
   */
  public int maxReceivedPacketSize = 2000;
  
  BaseWarnings warnings;
  
  public boolean outstandingCancel = false;
  //end instance variables

  // begin constructor
  public OracleNet8Communication(Socket socket, BaseExceptions exceptions, BaseWarnings warnings) throws SQLException{
    super();
    this.exceptions = exceptions;
    this.warnings = warnings;
    this.socket = socket;
    this.writer = new OracleDataConsumer(this);
    this.reader = new OracleDataProvider(this);
    

  }
  public OracleDataProvider getRegisteredReader() {
    return RegisteredReader;
  }
  public void setRegisteredReader(OracleDataProvider reader) {
    RegisteredReader = reader;
  }

  // begin instance methods
  public OracleDataProvider getReader(){
    return reader;
  }
  
  /**
   * A separate reader over the same socket stream as the default one.
   */
  public OracleDataProvider getNewReader(){
    return new OracleDataProvider(this);
  }
  
  public OracleDataConsumer getWriter(){
    return writer; 
  }
  
  public void setNSPTPacketType(int type){
    writer.setNSPTPacketType(type);
  }

  /**
   * Any failure becomes the SQLException for code 7001, state 08001.
   */
  public void close()
    throws SQLException
  {
    try{
    this.socket.close();
    } catch( Exception e ){
      throw exceptions.getException( 7001 , "08001" );
    }
  }
  // end class methods
}
