package com.lansadex.jdbcx.oracle;

import com.lansadex.jdbcx.base.BaseDataSource;
import com.lansadex.jdbcx.base.BaseDataSourceFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Oracle implementation of a factory for javax.sql.DataSource objects: getObjectInstance turns a
 * Reference made by OracleDataSource.getReference back into an OracleDataSource.
 */
public class OracleDataSourceFactory extends BaseDataSourceFactory {
  /** Each Oracle property is copied only if the Reference holds an address of that name. */
  protected void implLoadProperties(Reference ref, BaseDataSource bds) {
    // The cast needs the base factory to have created an OracleDataSource.
    OracleDataSource ds = (OracleDataSource) bds;
    for (String name : OracleDataSource.NAMES) {
      RefAddr a = ref.get(name);
      // Names absent from the Reference are skipped, so those properties keep their defaults.
      if (a != null)
        ds.put(name, a.getContent());
    }
  }
}
