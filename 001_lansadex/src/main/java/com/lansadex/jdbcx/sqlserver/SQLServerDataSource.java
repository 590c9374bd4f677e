/*
 * Holds the driver's SQL Server connection settings as strings and exposes them through typed
 * getters and setters that parse booleans and integers on read and turn them back into text on
 * write. The string form lets the same fields be written into a JNDI Reference by
 * implAddProperties and into a semicolon-separated property string by
 * implGetPropertyNameValuePairs. SQLServerDataSourceFactory assigns these package-visible fields
 * directly from a Reference, bypassing the setters and their null handling. Creating an XA
 * resource also changes the select method stored on this data source.
 */
package com.lansadex.jdbcx.sqlserver;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbcx.base.BaseImplXAResource;
import com.lansadex.jdbcx.base.BaseXADataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * SQLServer javax.sql.DataSource implementation class.
 */
public class SQLServerDataSource extends BaseXADataSource {
  private static String footprint = "$Revision:   3.11.1.1  $";
  /**
   * Defaults here are the values reported when no setter has run and no Reference supplied a
   * value.
   */
  String selectMethod = "direct";
  String sendStringParametersAsUnicode = "true";
  String useServerSideUpdatableCursors = "false";
  String programName = "";
  String hostProcess = "0";
  String netAddress = "000000000000";
  String WSID =  "";
  String codePageOverride = "";
  String alwaysReportTriggerResults = "false";
  String xaTransactionGroup = "";
  String receiveStringParameterType = "nvarchar";

  public SQLServerDataSource() {
    super();
    // The preset port is kept unless a later setPortNumber call replaces it.
    setPortNumber(1433);
  }

  public boolean getSendStringParametersAsUnicode() {
    // Boolean.parseBoolean yields false for any text other than "true" ignoring case, including a
    // malformed value loaded from a Reference.
    return Boolean.parseBoolean(sendStringParametersAsUnicode);
  }

  public void setSendStringParametersAsUnicode(boolean sendStringParametersAsUnicode) {
    this.sendStringParametersAsUnicode = String.valueOf(sendStringParametersAsUnicode);
  }

  public String getSelectMethod() {
    return selectMethod;
  }

  public void setSelectMethod(String selectMethod) {
    // Null restores the field default instead of storing null, so the strings written out later
    // stay non-null.
    if (selectMethod == null)
      this.selectMethod = "direct";
    else
      this.selectMethod = selectMethod;
  }

  public boolean getUseServerSideUpdatableCursors() {
    return Boolean.parseBoolean(useServerSideUpdatableCursors);
  }

  public void setUseServerSideUpdatableCursors(boolean useServerSideUpdatableCursors) {
    this.useServerSideUpdatableCursors = String.valueOf(useServerSideUpdatableCursors);
  }

  public String getProgramName() {
    return programName;
  }

  public void setProgramName(String programName) {
    if (programName == null)
      this.programName = "";
    else
      this.programName = programName;
  }

  public int getHostProcess() {
    // Integer.parseInt throws NumberFormatException if hostProcess holds non-numeric text, for
    // example a value assigned from a Reference.
    return Integer.parseInt(hostProcess);
  }
  
  public void setHostProcess(int hostProcess) {
    // Stored as decimal text, so setHostProcess(42) followed by getHostProcess() returns 42.
    this.hostProcess = String.valueOf(hostProcess);
  }

  public String getNetAddress() {
    return netAddress;
  }

  public void setNetAddress(String netAddress) {
    // Null becomes the empty string here, not the "000000000000" field default.
    if (netAddress == null)
      this.netAddress = "";
    else
     this.netAddress = netAddress;
  }

  public String getWSID() {
    return WSID;
  }
  
  public void setWSID(String WSID) {
    if (WSID == null)
      this.WSID = "";
    else
      this.WSID = WSID;
  }
  
  public String getCodePageOverride() {
    return codePageOverride;
  }

  public void setCodePageOverride(String codePageOverride) {
    if (codePageOverride == null)
      this.codePageOverride = "";
    else
      this.codePageOverride = codePageOverride;
  }

  public boolean getAlwaysReportTriggerResults() {
    return Boolean.parseBoolean(alwaysReportTriggerResults);
  }

  public void setAlwaysReportTriggerResults(boolean alwaysReportTriggerResults) {
    this.alwaysReportTriggerResults = String.valueOf(alwaysReportTriggerResults);
  }

  public String getXATransactionGroup() {
    return xaTransactionGroup;
  }

  public void setXATransactionGroup(String xaTransactionGroup) {
    if (xaTransactionGroup == null)
      this.xaTransactionGroup = "";
    else
      this.xaTransactionGroup = xaTransactionGroup;
  }
  
  public String getReceiveStringParameterType() {
    return receiveStringParameterType;
  }

  public void setReceiveStringParameterType(String receiveStringParameterType) {
    if (receiveStringParameterType == null)
      this.receiveStringParameterType = "nvarchar";
    else
      this.receiveStringParameterType = receiveStringParameterType;
  }

  protected void implAddProperties(Reference ref) {
    ref.add(new StringRefAddr("selectMethod", selectMethod));
    ref.add(new StringRefAddr("sendStringParametersAsUnicode", sendStringParametersAsUnicode));
    ref.add(new StringRefAddr("useServerSideUpdatableCursors", useServerSideUpdatableCursors));
    ref.add(new StringRefAddr("hostProcess", hostProcess));
    ref.add(new StringRefAddr("netAddress", netAddress));    
    ref.add(new StringRefAddr("alwaysReportTriggerResults", alwaysReportTriggerResults));
    ref.add(new StringRefAddr("receiveStringParameterType", receiveStringParameterType));
    // The setters never store null, so these checks only matter for values assigned directly to
    // the fields, such as by the factory; the seven properties written above are added
    // unconditionally.
    if (programName != null) {
      ref.add(new StringRefAddr("programName", programName));
    }
    if (WSID != null) {
      ref.add(new StringRefAddr("WSID", WSID));
    }
    if (codePageOverride != null) {
      ref.add(new StringRefAddr("codePageOverride", codePageOverride));
    }
    if (xaTransactionGroup != null) {
      ref.add(new StringRefAddr("xaTransactionGroup", xaTransactionGroup));
    }    
  }

  /**
   * With all defaults the result is
   * "selectMethod=direct;sendStringParametersAsUnicode=true;useServerSideUpdatableCursors=false;hostProcess=0;netAddress=000000000000;alwaysReportTriggerResults=false;receiveStringParameterType=nvarchar;programName=;WSID=;codePageOverride=;xaTransactionGroup=",
   * because empty strings pass the null checks.
   */
  protected String implGetPropertyNameValuePairs() throws SQLException {
    String ds = "selectMethod="+selectMethod;
    ds += ";sendStringParametersAsUnicode="+sendStringParametersAsUnicode;
    ds += ";useServerSideUpdatableCursors="+useServerSideUpdatableCursors;
    ds += ";hostProcess="+hostProcess;
    ds += ";netAddress="+netAddress;
    ds += ";alwaysReportTriggerResults="+alwaysReportTriggerResults;
    ds += ";receiveStringParameterType="+receiveStringParameterType;
    if (programName != null) {
      ds += ";programName="+programName;
    }
    if (WSID != null) {
      ds += ";WSID="+WSID;
    }
    if (codePageOverride != null) {
      ds += ";codePageOverride="+codePageOverride;
    }
    if (xaTransactionGroup != null) {
      ds += ";xaTransactionGroup="+xaTransactionGroup;
    }    
    return ds;
  }
  
  protected BaseImplXAResource createImplXAResource(BaseConnection connection) {
    // XA resources switch the data source to server side cursors
    selectMethod = "cursor";
    return new SQLServerImplXAResource(this, connection);
  }
}
