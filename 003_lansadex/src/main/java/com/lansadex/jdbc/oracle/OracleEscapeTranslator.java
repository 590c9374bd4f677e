/*
 * Maps JDBC escape clauses to Oracle forms by overriding the base translator's hooks: function
 * names are renamed through a lookup string, dates and times become TO_DATE calls, timestamps that
 * are not literals become TO_TIMESTAMP, and calls become a PL/SQL anonymous block.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseEscapeTranslator;

import java.sql.SQLException;

/**
 * JDBC escape clauses in Oracle SQL and PL/SQL.
 */
public class OracleEscapeTranslator extends BaseEscapeTranslator {
    // JDBC function name, Oracle name
    private static final String FUNCTIONS = " UCASE=UPPER LCASE=LOWER IFNULL=NVL SUBSTRING=SUBSTR CEILING=CEIL LOG=LN"
        + " TRUNCATE=TRUNC LOCATE=INSTR NOW=SYSDATE CURDATE=SYSDATE CURTIME=SYSDATE USER=USER ";

    public OracleEscapeTranslator(OracleImplConnection connection) {
    }

    protected String translateFunction(String name, String[] args) throws SQLException {
        // Spaces around each name=value pair make the search match whole names only; LOG finds "
        // LOG=LN", and the next line takes LN from between = and the following space.
        int i = FUNCTIONS.indexOf(" " + name.toUpperCase() + "=");
        if (i < 0)
            return super.translateFunction(name, args);
        name = FUNCTIONS.substring(FUNCTIONS.indexOf('=', i) + 1, FUNCTIONS.indexOf(' ', i + 1));
        if (name.equals("SYSDATE") || name.equals("USER"))
            return name; // pseudo-columns, no parentheses
        // JDBC LOCATE takes the string to find first, while Oracle INSTR takes the string searched
        // first, so the first two arguments are swapped in the caller's array.
        if (name.equals("INSTR") && args != null && args.length > 1) {
            String s = args[0];
            args[0] = args[1];
            args[1] = s;
        }
        return super.translateFunction(name, args);
    }

    protected String translateDate(String value) throws SQLException {
        return "TO_DATE(" + value + ", 'YYYY-MM-DD')";
    }

    protected String translateTime(String value) throws SQLException {
        return "TO_DATE(" + value + ", 'HH24:MI:SS')";
    }

    // a literal stays an ANSI TIMESTAMP literal, its fraction being optional
    protected String translateTimestamp(String value) throws SQLException {
        return value.startsWith("'") ? super.translateTimestamp(value) : "TO_TIMESTAMP(" + value + ", 'YYYY-MM-DD HH24:MI:SS.FF')";
    }

    protected String translateCall(String name, String[] args, boolean returnsValue) throws SQLException {
        // {? = call f(?)} becomes BEGIN ? := f(?); END; and a call without arguments gets no
        // parentheses.
        return "BEGIN " + (returnsValue ? "? := " : "") + name + (args == null ? "" : "(" + String.join(", ", args) + ")") + "; END;";
    }
}
