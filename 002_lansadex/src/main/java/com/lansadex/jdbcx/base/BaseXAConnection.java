package com.lansadex.jdbcx.base;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseExceptions;

import java.sql.SQLException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled connection that can take part in global transactions through its XAResource. While a
 * global transaction is active, closing or resetting leaves its work to the transaction manager.
 */
public class BaseXAConnection extends BasePooledConnection implements XAConnection
{
  private final BaseXADataSource dataSource;
  private BaseXAResource xaResource;
  private boolean globalTransaction;
  private boolean savedAutoCommit;

  public BaseXAConnection(BaseXADataSource dataSource, BaseConnection connection, BaseExceptions exceptions) throws SQLException
  {
    super(connection, exceptions);
    this.dataSource = dataSource;
  }

  public synchronized XAResource getXAResource() throws SQLException
  {
    if (connection == null)
      throw exceptions.getException(6009);
    // Created once and handed out again on later calls. After close the method throws 6009.
    if (xaResource == null)
      xaResource = new BaseXAResource(this, dataSource.createImplXAResource(connection));
    return xaResource;
  }

  protected void closePhysical() throws SQLException
  {
    // globalTransaction tells the connection whether a global transaction is active, so it can
    // leave that work to the transaction manager.
    connection.closeXA(globalTransaction);
  }

  protected void resetPhysical() throws SQLException
  {
    connection.resetXA(globalTransaction);
  }

  /**
   * The implementation needs the connection in auto-commit while it works; the mode the
   * connection had is restored by unforceAutoCommitMode.
   */
  void forceAutoCommitMode() throws SQLException
  {
    // Not nestable: a second force before the unforce saves true and loses the original mode.
    savedAutoCommit = connection.getActualAutoCommit();
    connection.setActualAutoCommit(true);
  }

  /**
   * Must follow forceAutoCommitMode; otherwise it sets auto-commit to the field's default, false.
   */
  void unforceAutoCommitMode() throws SQLException
  {
    connection.setActualAutoCommit(savedAutoCommit);
  }

  void setGlobalTransaction(boolean global) throws SQLException
  {
    // Read at close and reset, which pass it on to the physical connection.
    globalTransaction = global;
  }
}
