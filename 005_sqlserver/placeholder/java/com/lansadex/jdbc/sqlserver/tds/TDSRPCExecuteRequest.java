// PLACEHOLDER (compile-only, generated): replace with the real class and delete this file.
package com.lansadex.jdbc.sqlserver.tds;

import java.sql.*;
import java.io.*;
import java.math.*;
import java.util.Properties;
import java.util.Vector;
import java.util.Calendar;
import java.util.Map;
import java.util.Hashtable;
import javax.sql.*;
import javax.transaction.xa.*;
import javax.naming.*;
import com.lansadex.jdbc.base.*;
import com.lansadex.jdbc.sqlserver.*;
import com.lansadex.jdbcspy.*;
import com.lansadex.jdbcx.base.*;
import com.lansadex.jdbcx.sqlserver.*;
import com.lansadex.util.*;
import com.lansadex.jdbcx.sqlserver.*;

@SuppressWarnings("all")
public class TDSRPCExecuteRequest extends com.lansadex.jdbc.sqlserver.tds.TDSRPCRequest {
  protected TDSRPCExecuteRequest() { super(null, null, null); }
  public void createUserParameters(UtilVectorUnsynced parameterSets, int maxPrecision, boolean sendStringParametersAsUnicode, int receiveStringParameterType) throws SQLException { throw new UnsupportedOperationException(); }
  public void setSQL(String sql) { throw new UnsupportedOperationException(); }
}
