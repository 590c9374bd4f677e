/*
 * Acts as a JNDI ObjectFactory that rebuilds a data source from a Reference of the kind
 * BaseDataSource.getReference produces. It computes the expected class name from its own driver
 * name and returns null unless the Reference names exactly that class. On a match, it creates the
 * class through its no-argument constructor and copies each address entry straight into the
 * package-private fields, bypassing the setters. implLoadProperties then lets a subclass read its
 * own entries.
 */
package com.lansadex.jdbcx.base;

import com.lansadex.jdbc.base.BaseClassUtility;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class BaseDataSourceFactory implements ObjectFactory {
  private static String footprint = "$Revision:   3.6.1.0  $";

  /**
   * refObj is cast to Reference without a check. The name, context and environment arguments are
   * not used.
   */
  public Object getObjectInstance(Object refObj, Name name, Context context, Hashtable env)
      throws Exception {
    BaseDataSource ds = null;
    Reference ref = (Reference) refObj;
    String driverName = getDriverName();
    String driverClassName = "com.lansadex.jdbcx." + driverName.toLowerCase() + "." + driverName + "DataSource";
    if (ref.getClassName().equals(driverClassName)) {
      // Needs a public no-argument constructor, and the created class must extend BaseDataSource
      // for the cast to succeed.
      ds = (BaseDataSource) Class.forName(driverClassName).newInstance();
      loadDataSourceAttributes(ref, ds);

    }
    return ds;
  }

  /**
   * Reference.get returns null for an absent address, so getContent throws NullPointerException.
   * That is caught, and the field keeps its default. Integer.parseInt errors are not caught and
   * leave getObjectInstance as NumberFormatException.
   */
  private void loadDataSourceAttributes(Reference ref, BaseDataSource ds) {
    try {
      ds.databaseName = (String) ref.get("databaseName").getContent();
    } catch (NullPointerException e) {
    }
    try {
      ds.dataSourceName = (String) ref.get("dataSourceName").getContent();
    } catch (NullPointerException e) {
    }
    try {
      ds.description = (String) ref.get("description").getContent();
    } catch (NullPointerException e) {
    }
    try {
      ds.password = (String) ref.get("password").getContent();
    } catch (NullPointerException e) {
    }
    try {
      // Copied as unchecked text; it is parsed only later, by getPortNumber.
      ds.portNumber = (String) ref.get("portNumber").getContent();
    } catch (NullPointerException e) {
    }
    try {
      ds.roleName = (String) ref.get("roleName").getContent();
    } catch (NullPointerException e) {
    }
    try {
      ds.serverName = (String) ref.get("serverName").getContent();
    } catch (NullPointerException e) {
    }
    try {
      ds.user = (String) ref.get("user").getContent();
    } catch (NullPointerException e) {
    }
    try {
      // Assigned directly, so the parenthesis stripping in setSpyAttributes does not run here.
      ds.spyAttributes = (String) ref.get("spyAttributes").getContent();
    } catch (NullPointerException e) {
    }
    try {
      String sLoginTimeout = (String) ref.get("loginTimeout").getContent();
      ds.loginTimeout = Integer.parseInt(sLoginTimeout);
    } catch (NullPointerException e) {
    }
    try {
      ds.alternateServers = (String) ref.get("alternateServers").getContent();
    } catch (NullPointerException e) {
    }
    try {
      String sConnectionRetryCount = (String) ref.get("connectionRetryCount").getContent();
      ds.connectionRetryCount = Integer.parseInt(sConnectionRetryCount);
    } catch (NullPointerException e) {
    }
    try {
      String sConnectionRetryDelay = (String) ref.get("connectionRetryDelay").getContent();
      ds.connectionRetryDelay = Integer.parseInt(sConnectionRetryDelay);
    } catch (NullPointerException e) {
    }
    try {
      String sLoadBalancing = (String) ref.get("loadBalancing").getContent();
      // Any value other than "true", ignoring case, gives false.
      if (sLoadBalancing.equalsIgnoreCase("true"))
        ds.loadBalancing = true;
      else
        ds.loadBalancing = false;
    } catch (NullPointerException e) {
    }
    try {
      // embedded and batchPerformanceWorkaround are only ever set to true here; the new instance's
      // false default covers the other cases.
      if (((String) ref.get("embedded").getContent()).equalsIgnoreCase("true"))
        ds.embedded = true;
    } catch (NullPointerException e) {
    }
    try {
      String s = (String) ref.get("batchPerformanceWorkaround").getContent();
      // Setting the field directly skips the exposeCtsIncompatibleOptions check that
      // setBatchPerformanceWorkaround applies.
      if (s.equalsIgnoreCase("true"))
        ds.batchPerformanceWorkaround = true;
    } catch (NullPointerException e) {
    }
    try {
      String sMaxPooledStatements = (String) ref.get("maxPooledStatements").getContent();
      ds.maxPooledStatements = Integer.parseInt(sMaxPooledStatements);
    } catch (NullPointerException e) {
    }
    try {
      String sInitialPoolSize = (String) ref.get("initialPoolSize").getContent();
      ds.initialPoolSize = Integer.parseInt(sInitialPoolSize);
    } catch (NullPointerException e) {
    }
    try {
      String sMinPoolSize = (String) ref.get("minPoolSize").getContent();
      ds.minPoolSize = Integer.parseInt(sMinPoolSize);
    } catch (NullPointerException e) {
    }
    try {
      String sMaxPoolSize = (String) ref.get("maxPoolSize").getContent();
      ds.maxPoolSize = Integer.parseInt(sMaxPoolSize);
    } catch (NullPointerException e) {
    }
    try {
      String sMaxIdleTime = (String) ref.get("maxIdleTime").getContent();
      ds.maxIdleTime = Integer.parseInt(sMaxIdleTime);
    } catch (NullPointerException e) {
    }
    try {
      String sPropertyCycle = (String) ref.get("propertyCycle").getContent();
      ds.propertyCycle = Integer.parseInt(sPropertyCycle);
    } catch (NullPointerException e) {
    }
    try {
      String sInsensitiveResultSetBufferSize = (String) ref.get("insensitiveResultSetBufferSize").getContent();
      ds.insensitiveResultSetBufferSize = Integer.parseInt(sInsensitiveResultSetBufferSize);
    } catch (NullPointerException e) {
    }
    try {
      ds.extendedOptions = (String) ref.get("extendedOptions").getContent();
    } catch (NullPointerException e) {
    }
    // Called after all base fields are loaded, so a subclass hook can rely on them.
    implLoadProperties(ref, ds);
  }

  protected void implLoadProperties(Reference ref, BaseDataSource ds) {
    // Default hook reads nothing more from the Reference.
    return;
  }

  public String getDriverName() {
    // The class name built from this result must equal the one getReference wrote, or
    // getObjectInstance returns null.
    return BaseClassUtility.getRootName(this.toString(), "DataSourceFactory");
  }

}
