package com.lansadex.jdbcx.sqlserver;

import com.lansadex.jdbcx.base.BaseDataSource;
import com.lansadex.jdbcx.base.BaseDataSourceFactory;

import javax.naming.Reference;

/**
 * SQLServer implementation of a factory for javax.sql.DataSource objects. A Reference can be converted
 * into a javax.sql.DataSource by the method getObjectInstance, which is invoked by the
 * JNDI interface.
 * In order for a javax.sql.DataSource to be recreated from a javax.naming.Reference in an application
 * program, the jar file containing the implementation of the javax.sql.DataSource interface
 * must be present on the classpath. Instances of javax.sql.DataSource get registered by
 * invoking the javax.naming.Context.bind or javax.naming.Context.rebind method.
 */
public class SQLServerDataSourceFactory extends BaseDataSourceFactory {
  private static String footprint = "$Revision:   3.9.1.1  $";

  /**
   * Each property is copied only if the Reference holds an address of that name. ref.get returns
   * null for a missing name, and the resulting NullPointerException is caught so the field keeps
   * its current default.
   */
  protected void implLoadProperties(Reference ref, BaseDataSource bds) {
    SQLServerDataSource ds = (SQLServerDataSource)bds;
    try {
      // A stored address whose content is null assigns null, which bypasses the null-to-default
      // rules of the setters.
      ds.selectMethod = (String)ref.get("selectMethod").getContent();
    }
    catch (NullPointerException e) {
    }
    
    try {
      ds.sendStringParametersAsUnicode = (String)ref.get("sendStringParametersAsUnicode").getContent();
    }
    catch (NullPointerException e) {
    }
    
    try {
      ds.useServerSideUpdatableCursors = (String)ref.get("useServerSideUpdatableCursors").getContent();
    }
    catch (NullPointerException e) {
    }

    try {
      ds.programName = (String)ref.get("programName").getContent();
    }
    catch (NullPointerException e) {
    }

    try {
      // The text is copied unchecked, so a non-numeric value only fails later in getHostProcess.
      ds.hostProcess = (String)ref.get("hostProcess").getContent();
    }
    catch (NullPointerException e) {
    }

    try {
      ds.netAddress = (String)ref.get("netAddress").getContent();
    }
    catch (NullPointerException e) {
    }

    try {
      ds.WSID = (String)ref.get("WSID").getContent();
    }
    catch (NullPointerException e) {
    }
    
    try {
      ds.codePageOverride = (String)ref.get("codePageOverride").getContent();
    }
    catch (NullPointerException e) {
    }
    
    try {
      ds.alwaysReportTriggerResults = (String)ref.get("alwaysReportTriggerResults").getContent();
    }
    catch (NullPointerException e) {
    }
    
    try {
      ds.xaTransactionGroup = (String)ref.get("xaTransactionGroup").getContent();
    }
    catch (NullPointerException e) {
    }    

    try {
      ds.receiveStringParameterType = (String)ref.get("receiveStringParameterType").getContent();
    }
    catch (NullPointerException e) {
    }    
  }
}
