/*
 * Reads the fixed header of a row-data reply and writes nothing: a flag byte, then two-byte column
 * count, iteration counts and buffer length.
 */
package com.lansadex.jdbc.oracle.net8;

import com.lansadex.util.UtilDebug;
import com.lansadex.util.UtilException;

public class TTIRXHDataPacket extends TTIDataPacket{

    static private String footprint = "$Revision:   3.3.1.0  $";
    

    public int Flags;
    public int NumColumns;
    public int Iterations;
    public int CurrIterations;
    public int BufferLen;

    public TTIRXHDataPacket(){
        this.TTCCode = 6;
    }
    
    public void streamOut(OracleDataConsumer aDc) throws UtilException{
        // do nothing
    }
    public void streamIn(OracleDataProvider aDp) throws UtilException{
        Flags = aDp.readByte();
        NumColumns = aDp.readB2();
        Iterations = aDp.readB2();
        CurrIterations = aDp.readB2();
        // Adds 256 to a negative value, so -1 becomes 255.
        CurrIterations = (CurrIterations >= 0 ? CurrIterations : CurrIterations + 256);
        BufferLen = aDp.readB2();
        // Two more two-byte fields are read, and UtilDebug.assert_ checks that each is zero.
        UtilDebug.assert_("additional info to be processed",aDp.readB2() == 0);
        UtilDebug.assert_("additional info to be processed",aDp.readB2() == 0);
    }

}
