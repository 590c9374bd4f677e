// PLACEHOLDER (compile-only, generated): replace with the real class and delete this file.
package com.lansadex.jdbcx.sqlserver;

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
import com.lansadex.jdbc.sqlserver.tds.*;
import com.lansadex.jdbcspy.*;
import com.lansadex.jdbcx.base.*;
import com.lansadex.util.*;

@SuppressWarnings("all")
public class SQLServerImplXAResource extends com.lansadex.jdbcx.base.BaseImplXAResource {
  protected SQLServerImplXAResource() {  }
  public SQLServerImplXAResource(SQLServerDataSource dataSource, BaseConnection connection) {  }
  public void start(Xid xid, int flags) throws XAException { throw new UnsupportedOperationException(); }
  public void end(Xid xid, int flags) throws XAException { throw new UnsupportedOperationException(); }
  public int prepare(Xid xid) throws XAException, SQLException { throw new UnsupportedOperationException(); }
  public void commit(Xid xid, boolean onePhase) throws XAException, SQLException { throw new UnsupportedOperationException(); }
  public void rollback(Xid xid) throws XAException, SQLException { throw new UnsupportedOperationException(); }
  public void forget(Xid xid) throws XAException, SQLException { throw new UnsupportedOperationException(); }
  public Xid[] recover(int flags) throws XAException, SQLException { throw new UnsupportedOperationException(); }
  public boolean isSameRM(BaseImplXAResource other) throws XAException { throw new UnsupportedOperationException(); }
}
