/*
 * Holds the driver's connection options for a DataSource as strings in one map keyed by property
 * name. Each setter stores or removes an entry through put, and each getter reads it back through
 * the typed helpers s, b and i, falling back to a default when the key is absent. The same map
 * feeds both the JNDI Reference built by implAddProperties and the name=value text from
 * implGetPropertyNameValuePairs. OracleDataSourceFactory refills the map by name from a Reference,
 * and createImplXAResource gives each connection its own XA resource.
 */
package com.lansadex.jdbcx.oracle;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbcx.base.BaseImplXAResource;
import com.lansadex.jdbcx.base.BaseXADataSource;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Oracle javax.sql.DataSource implementation class. The Oracle connection properties are held as
 * strings under their connection property names, and only those set are passed on, so unset ones
 * keep the driver defaults.
 */
public class OracleDataSource extends BaseXADataSource {
  /** The names OracleDataSourceFactory reads back from a Reference. */
  static final String[] NAMES = {"SID", "serviceName", "TNSNamesFile", "TNSServerName", "serverType",
    "authenticationMethod", "sysLoginRole", "codePageOverride", "commitBehavior", "encryptionMethod", "keyStore",
    "keyStorePassword", "keyPassword", "trustStore", "trustStorePassword", "validateServerCertificate",
    "hostNameInCertificate", "refCursorSupport", "FetchTSWTZasTimestamp", "CatalogIncludesSynonyms",
    "CatalogOptions", "enableCancelTimeout", "sendFloatParametersAsString", "supportLinks", "wireProtocolMode"};
  /**
   * Values are kept as text even for booleans and ints (true becomes "true", 5 becomes "5"), so
   * getters parse them again on each call. HashMap iteration order is unspecified, so the
   * Reference addresses and the pair string come out in no fixed order.
   */
  final HashMap<String, String> props = new HashMap<String, String>();

  public OracleDataSource() {
    super();
    // Presets the base class port to 1521, the usual listener port, so a data source with no port
    // set targets it. A later setPortNumber call overrides it.
    setPortNumber(1521);
  }

  /** null removes the setting. */
  void put(String name, Object value) {
    // Removing the key is what makes an absent entry mean "use the default". A setter given null
    // therefore restores the getter's default and drops the property from the Reference and the
    // pair string.
    if (value == null)
      props.remove(name);
    else
      props.put(name, value.toString());
  }

  /**
   * Returns dflt only when the key is absent; a stored value, whatever its text, is returned
   * unchanged.
   */
  private String s(String name, String dflt) { String v = props.get(name); return v == null ? dflt : v; }
  private String s(String name) { return s(name, ""); }
  /**
   * The default goes through the same path as text ("true" or "false"). Boolean.valueOf ignores
   * case and yields false for any other text, so a value "yes" loaded from a Reference reads as
   * false.
   */
  private boolean b(String name, boolean dflt) { return Boolean.valueOf(s(name, "" + dflt)).booleanValue(); }
  /**
   * A stored value that is not a decimal integer makes Integer.parseInt throw
   * NumberFormatException when the getter runs, not when the value was stored. For example,
   * put("CatalogOptions", "x") succeeds, and getCatalogOptions then throws.
   */
  private int i(String name, int dflt) { return Integer.parseInt(s(name, "" + dflt)); }

  public String getSID() { return s("SID"); }
  public void setSID(String v) { put("SID", v); }
  public String getServiceName() { return s("serviceName"); }
  public void setServiceName(String v) { put("serviceName", v); }
  public String getTNSNamesFile() { return s("TNSNamesFile"); }
  public void setTNSNamesFile(String v) { put("TNSNamesFile", v); }
  public String getTNSServerName() { return s("TNSServerName"); }
  public void setTNSServerName(String v) { put("TNSServerName", v); }
  public String getServerType() { return s("serverType"); }
  public void setServerType(String v) { put("serverType", v); }
  /**
   * Non-empty defaults live only in the getters. An unset authenticationMethod reads as "auto" but
   * is not written to the Reference or the pair string.
   */
  public String getAuthenticationMethod() { return s("authenticationMethod", "auto"); }
  public void setAuthenticationMethod(String v) { put("authenticationMethod", v); }
  public String getSysLoginRole() { return s("sysLoginRole"); }
  public void setSysLoginRole(String v) { put("sysLoginRole", v); }
  public String getCodePageOverride() { return s("codePageOverride"); }
  public void setCodePageOverride(String v) { put("codePageOverride", v); }
  public String getCommitBehavior() { return s("commitBehavior", "serverDefault"); }
  public void setCommitBehavior(String v) { put("commitBehavior", v); }
  public String getEncryptionMethod() { return s("encryptionMethod", "NoEncryption"); }
  public void setEncryptionMethod(String v) { put("encryptionMethod", v); }
  public String getKeyStore() { return s("keyStore"); }
  public void setKeyStore(String v) { put("keyStore", v); }
  public String getKeyStorePassword() { return s("keyStorePassword"); }
  public void setKeyStorePassword(String v) { put("keyStorePassword", v); }
  public String getKeyPassword() { return s("keyPassword"); }
  public void setKeyPassword(String v) { put("keyPassword", v); }
  public String getTrustStore() { return s("trustStore"); }
  public void setTrustStore(String v) { put("trustStore", v); }
  public String getTrustStorePassword() { return s("trustStorePassword"); }
  public void setTrustStorePassword(String v) { put("trustStorePassword", v); }
  /**
   * Boolean setters box the value and put stores its text, so setValidateServerCertificate(false)
   * stores "false". Because the parameter is primitive, a boolean property, once set, cannot be
   * cleared back to unset through its setter.
   */
  public boolean getValidateServerCertificate() { return b("validateServerCertificate", true); }
  public void setValidateServerCertificate(boolean v) { put("validateServerCertificate", Boolean.valueOf(v)); }
  public String getHostNameInCertificate() { return s("hostNameInCertificate"); }
  public void setHostNameInCertificate(String v) { put("hostNameInCertificate", v); }
  public boolean getRefCursorSupport() { return b("refCursorSupport", true); }
  public void setRefCursorSupport(boolean v) { put("refCursorSupport", Boolean.valueOf(v)); }
  public boolean getFetchTSWTZasTimestamp() { return b("FetchTSWTZasTimestamp", false); }
  public void setFetchTSWTZasTimestamp(boolean v) { put("FetchTSWTZasTimestamp", Boolean.valueOf(v)); }
  public boolean getCatalogIncludesSynonyms() { return b("CatalogIncludesSynonyms", true); }
  public void setCatalogIncludesSynonyms(boolean v) { put("CatalogIncludesSynonyms", Boolean.valueOf(v)); }
  /**
   * Reads 2 only while unset. setCatalogOptions(0) stores "0", after which getCatalogOptions
   * returns 0, not the default.
   */
  public int getCatalogOptions() { return i("CatalogOptions", 2); }
  public void setCatalogOptions(int v) { put("CatalogOptions", Integer.valueOf(v)); }
  public boolean getEnableCancelTimeout() { return b("enableCancelTimeout", false); }
  public void setEnableCancelTimeout(boolean v) { put("enableCancelTimeout", Boolean.valueOf(v)); }
  public boolean getSendFloatParametersAsString() { return b("sendFloatParametersAsString", false); }
  public void setSendFloatParametersAsString(boolean v) { put("sendFloatParametersAsString", Boolean.valueOf(v)); }
  public boolean getSupportLinks() { return b("supportLinks", false); }
  public void setSupportLinks(boolean v) { put("supportLinks", Boolean.valueOf(v)); }
  public int getWireProtocolMode() { return i("wireProtocolMode", 1); }
  public void setWireProtocolMode(int v) { put("wireProtocolMode", Integer.valueOf(v)); }

  /**
   * Adds one StringRefAddr per stored entry, under the same name OracleDataSourceFactory looks up
   * through NAMES. Properties never set, or set to null, add nothing, so after the round trip they
   * are unset again and the getters' defaults apply.
   */
  protected void implAddProperties(Reference ref) {
    for (Map.Entry<String, String> e : props.entrySet())
      ref.add(new StringRefAddr(e.getKey(), e.getValue()));
  }

  /** "SID=ORCL;refCursorSupport=false"; values are not escaped. */
  protected String implGetPropertyNameValuePairs() {
    // Prefixes every entry with ';' and strips the first one at the end. For example, the entries
    // SID=ORCL and refCursorSupport=false build ";SID=ORCL;refCursorSupport=false", and
    // substring(1) removes the leading separator.
    String ds = "";
    for (Map.Entry<String, String> e : props.entrySet())
      ds += ";" + e.getKey() + "=" + e.getValue();
    // An empty map gives null here, not an empty string.
    return ds.length() == 0 ? null : ds.substring(1);
  }

  /**
   * A new OracleImplXAResource is made on each call, so its branch map and attached start packet
   * belong to that one connection.
   */
  protected BaseImplXAResource createImplXAResource(BaseConnection connection) {
    return new OracleImplXAResource(connection);
  }
}
