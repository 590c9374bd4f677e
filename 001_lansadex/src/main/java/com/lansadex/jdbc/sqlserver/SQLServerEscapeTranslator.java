package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseEscapeTranslator;

import java.sql.SQLException;

/**
 * JDBC escapes in T-SQL: date and time literals through CONVERT, the scalar functions whose T-SQL
 * name or form differs; others keep the base forms.
 */
public final class SQLServerEscapeTranslator extends BaseEscapeTranslator
{
    /**
     * The leading and trailing commas let a lookup of ",NAME=" match only a whole name.
     */
    private static final String FUNCTIONS = ",UCASE=UPPER,LCASE=LOWER,LENGTH=LEN,IFNULL=ISNULL,NOW=GETDATE,LOCATE=CHARINDEX,DATABASE=DB_NAME,USER=USER_NAME,";

    public SQLServerEscapeTranslator(SQLServerConnection connection)
    {
    }

    protected String translateFunction(String name, String[] args) throws SQLException
    {
        String n = name.toUpperCase();
        // Two-argument CONCAT and MOD become infix, so MOD(a, b) gives (a % b). Other argument
        // counts go to the base forms.
        if (args != null && args.length == 2 && (n.equals("CONCAT") || n.equals("MOD")))
            return "(" + args[0] + (n.equals("MOD") ? " % " : " + ") + args[1] + ")";
        int i = FUNCTIONS.indexOf("," + n + "=");
        if (i >= 0)
            name = FUNCTIONS.substring(i + n.length() + 2, FUNCTIONS.indexOf(',', i + 1));
        return super.translateFunction(name, args);
    }

    /** The forms SQLServerImplStatement sends as an RPC named after the procedure. */
    protected String translateCall(String name, String[] args, boolean returnsValue) throws SQLException
    {
        return (returnsValue ? "dd_exec ? = " : "exec ") + name + (args == null ? "" : " " + String.join(", ", args));
    }

    protected String translateDate(String value) throws SQLException
    {
        // The value is inserted as the escape gave it.
        return "CONVERT(DATETIME, " + value + ")";
    }

    protected String translateTime(String value) throws SQLException
    {
        return "CONVERT(DATETIME, " + value + ")";
    }

    protected String translateTimestamp(String value) throws SQLException
    {
        return "CONVERT(DATETIME, " + value + ")";
    }
}
