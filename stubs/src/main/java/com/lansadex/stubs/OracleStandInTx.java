package com.lansadex.stubs;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in Oracle server for tests: the transaction statements of OracleStandIn that H2 takes in another form:
 * COMMIT WRITE [IMMEDIATE|BATCH] [WAIT|NOWAIT], ALTER SESSION SET ISOLATION_LEVEL, and SET TRANSACTION READ ONLY,
 * after which statements other than queries, COMMIT, ROLLBACK, SAVEPOINT, ALTER SESSION, SET ROLE and LOCK TABLE
 * fail with ORA-01456 until the transaction ends.
 */
final class OracleStandInTx {
  private static final Pattern COMMIT = Pattern.compile("(?is)\\s*COMMIT(\\s+WRITE(\\s+(IMMEDIATE|BATCH))?(\\s+(WAIT|NOWAIT))?)?\\s*"),
    ISOLATION = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+ISOLATION_LEVEL\\s*=\\s*(SERIALIZABLE|READ\\s+COMMITTED)\\s*"),
    READ_ONLY = Pattern.compile("(?is)\\s*SET\\s+TRANSACTION\\s+READ\\s+ONLY\\s*"),
    ALLOWED = Pattern.compile("(?is)[\\s(]*(SELECT|WITH|COMMIT|ROLLBACK|SAVEPOINT|ALTER\\s+SESSION|SET\\s+ROLE|LOCK\\s+TABLE)\\b.*");
  boolean readOnly;

  /** Runs sql when it is one of these; true then. */
  boolean run(Connection h2, String sql) throws Exception {
    if (readOnly && !ALLOWED.matcher(sql).matches())
      throw new OracleStandIn.SqlError(1456, "may not perform insert/delete/update operation inside a READ ONLY transaction");
    Matcher m;
    // The WRITE options are accepted but ignored, so every commit here waits, as COMMIT WRITE
    // IMMEDIATE WAIT does in Oracle.
    if (COMMIT.matcher(sql).matches()) end(h2, true);
    else if ((m = ISOLATION.matcher(sql)).matches())
      h2.setTransactionIsolation(m.group(1).toUpperCase().startsWith("S") ? Connection.TRANSACTION_SERIALIZABLE : Connection.TRANSACTION_READ_COMMITTED);
    else if (READ_ONLY.matcher(sql).matches()) readOnly = true;
    else return false;
    return true;
  }

  /** Commit or rollback. */
  void end(Connection h2, boolean commit) throws Exception {
    if (commit) h2.commit(); else h2.rollback();
    readOnly = false;
  }
}
