/*
 * Exercises BaseSQL and its scanner: token types and exact rebuilding of the text, translation of
 * JDBC escape clauses by the default translator and by one with overrides, counting and replacing
 * of parameter markers, and analysis of statement type, FOR UPDATE, FOR READ ONLY and a single
 * table in FROM. The processing argument changes the outcome: with 4 an escape stays as written,
 * while with 1 and 5 it is translated.
 */
package com.lansadex.jdbc.base;

import static org.junit.Assert.*;

import java.sql.SQLException;
import org.junit.Test;

public class BaseSQLTest {
  private BaseSQL sql(String s, int processing, BaseEscapeTranslator tr) throws SQLException {
    return new BaseSQL(s, processing, '"', tr, new BaseExceptions("Test"));
  }

  private String fmt(String s) throws SQLException {
    return sql(s, 1, new BaseEscapeTranslator()).getFormatted();
  }

  @Test
  public void scannerTokenTypes() {
    BaseSQLScanner sc = new BaseSQLScanner();
    sc.setup("exec dbo.p;1 ?, @x='a''?' /*?*/\"q\"\"?\"--?", '\'', '"');
    StringBuilder types = new StringBuilder(), text = new StringBuilder();
    BaseSQLToken t;
    do {
      t = sc.getNextToken();
      types.append(t.type).append(' ');
      text.append(t.value);
    } while (t.type != 6);
    assertEquals("9 17 9 5 9 15 16 17 8 1 17 9 7 3 17 2 4 2 6 ", types.toString());
    // Joining every token value must rebuild the input exactly, so no character is lost or merged
    // between tokens.
    assertEquals("exec dbo.p;1 ?, @x='a''?' /*?*/\"q\"\"?\"--?", text.toString());
    // After the end of input (type 6), further calls keep returning type 6.
    assertEquals(6, sc.getNextToken().type);
  }

  @Test
  public void baseEscapeTranslation() throws SQLException {
    // Nested fn escapes are translated inside out, commas and braces inside string literals don't
    // split arguments, and the escape keyword is matched without regard to case.
    assertEquals("select ucase(concat(a, 'x,}y')), now() from t where d = DATE '2024-01-02'"
        + " and t = TIME '10:00:00' and s = TIMESTAMP '2024-01-02 10:00:00.5'",
        fmt("select {fn ucase({fn concat(a,'x,}y')})}, {FN now()} from t where d = {d '2024-01-02'}"
        + " and t = {t '10:00:00'} and s = {ts '2024-01-02 10:00:00.5'}"));
    assertEquals("select * from a left outer join b on a.x = b.x where c like ? ESCAPE '\\'",
        fmt("select * from {oj a left outer join b on a.x = b.x} where c like ? {escape '\\'}"));
    assertEquals("CALL p(?, 'a,b', f(1, 2))", fmt("{call p(?,'a,b', f(1, 2))}"));
    assertEquals("? = CALL s.f", fmt("{ ? = call s.f }"));
    assertEquals("select {fn x()}", sql("select {fn x()}", 4, new BaseEscapeTranslator()).getFormatted());
    try {
      // An unknown escape keyword raises SQLException.
      fmt("select {bad 1}");
      fail();
    } catch (SQLException expected) {
    }
  }

  @Test
  public void driverOverridesAndMarkers() throws SQLException {
    // The overrides replace call and date translation, and the ? inside {d ?} still counts as a
    // marker.
    BaseEscapeTranslator tr = new BaseEscapeTranslator() {
      protected String translateCall(String name, String[] args, boolean ret) {
        return (ret ? "dd_exec ? = " : "exec ") + name + " " + String.join(",", args);
      }
      protected String translateDate(String v) {
        return "CONVERT(DATE, " + v + ")";
      }
    };
    BaseSQL s = sql("{?= call p(?, {d ?})}", 1, tr);
    assertEquals("dd_exec ? = p ?,CONVERT(DATE, ?)", s.getFormatted());
    assertEquals(3, s.getParameterCount());
    // Returns the text between the previous marker, or the start, and marker n.
    assertEquals("dd_exec ", s.getStringPreceedingParameter(0));
    // setParameter replaces the text of the marker at that index, and markers left unset stay as
    // ?.
    s.setParameter(0, "@P1");
    s.setParameter(2, "@P3 OUTPUT");
    assertEquals("dd_exec @P1 = p ?,CONVERT(DATE, @P3 OUTPUT)", s.getFormatted());
    assertEquals(",CONVERT(DATE, ", s.getStringPreceedingParameter(2));

    // Markers inside quoted strings, quoted identifiers and comments are not counted, so only two
    // remain.
    s = sql("select '?', \"?\", ? /* ? */ -- ?\n from t where a = {fn f(?)}", 5, tr);
    assertEquals(2, s.getParameterCount());
    assertEquals(" /* ? */ -- ?\n from t where a = f(", s.getStringPreceedingParameter(1));
    try {
      // Index 2 is past the last marker, so it fails.
      s.setParameter(2, "x");
      fail();
    } catch (SQLException expected) {
    }
  }

  @Test
  public void statementAnalysis() throws SQLException {
    // Only the top-level statement counts: the subquery does not break single-table detection, and
    // the literal 'for update' is not taken as a clause.
    BaseSQL s = sql(" select a, (select b from u) from dbo.\"T\" x where a = 'for update' for update", 4, null);
    assertEquals(1, s.getType());
    assertTrue(s.hasForUpdate());
    assertFalse(s.hasForReadOnly());
    assertEquals("dbo.\"T\"", s.getSingleTableFromSpecification());
    s = sql("SELECT a FROM t WHERE b = ? FOR READ ONLY", 4, null);
    assertTrue(s.hasForReadOnly());
    assertEquals("t", s.getSingleTableFromSpecification());
    assertNull(sql("select a from t, u", 4, null).getSingleTableFromSpecification());
    assertNull(sql("select a from t join u on t.a = u.a", 4, null).getSingleTableFromSpecification());
    // Two statements, SELECT INTO and UPDATE each give type 0, unlike the plain select's type 1.
    assertEquals(0, sql("select 1; select 2", 4, null).getType());
    assertEquals(0, sql("select a into x from t", 4, null).getType());
    assertEquals(0, sql("update t set a = 'select'", 4, null).getType());
    assertFalse(sql("update t set a = 1 where b = 'for update'", 4, null).hasForUpdate());
  }
}
