package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * Translates one JDBC escape clause into SQL text. The base gives SQL-92 forms; drivers override
 * the protected translate methods. BaseSQL calls translate for each escape node after the escapes
 * nested in it have been translated, and scans the returned text again, so every "?" handed in
 * must come back out, in the same order.
 */
public class BaseEscapeTranslator {
    protected BaseWarnings warnings;

    public BaseEscapeTranslator() {
    }

    public void setWarnings(BaseWarnings warnings) {
        this.warnings = warnings;
    }

    /** {fn name(args)}: args are trimmed, null when the name has no parentheses. */
    protected String translateFunction(String name, String[] args) throws SQLException {
        // Without parentheses there are no parentheses in the output either: {fn pi} gives "pi",
        // while {fn pi()} gives "pi()".
        return args == null ? name : name + "(" + String.join(", ", args) + ")";
    }

    /** {d value}: value is the literal with its quotes (or a "?"). */
    protected String translateDate(String value) throws SQLException {
        return "DATE " + value;
    }

    protected String translateTime(String value) throws SQLException {
        return "TIME " + value;
    }

    protected String translateTimestamp(String value) throws SQLException {
        return "TIMESTAMP " + value;
    }

    /** {oj join}: the join text between the keyword and the closing brace, trimmed. */
    protected String translateOuterJoin(String join) throws SQLException {
        return join;
    }

    /**
     * {call name(args)} and, with returnsValue, {? = call name(args)}; the result must then start
     * the text with the "?" of the return value. Args is null when the name has no parentheses.
     */
    protected String translateCall(String name, String[] args, boolean returnsValue) throws SQLException {
        // Example: {? = call f(?)} gives "? = CALL f(?)", keeping the return "?" first.
        return (returnsValue ? "? = CALL " : "CALL ") + name + (args == null ? "" : "(" + String.join(", ", args) + ")");
    }

    /** {escape 'c'}: the argument text, trimmed. */
    protected String translateLikeEscape(String escape) throws SQLException {
        return "ESCAPE " + escape;
    }

    /**
     * Date, time, timestamp, oj and escape nodes pass their whole child text; the other escapes
     * are split into a name and arguments.
     */
    String translate(BaseSQLTreeNode e) throws SQLException {
        BaseSQLTreeNode c = e.leftMostChild;
        switch (e.type) {
            case BaseSQLTreeNode.NODE_DATE_ESCAPE:
                return translateDate(text(c, null).trim());
            case BaseSQLTreeNode.NODE_TIME_ESCAPE:
                return translateTime(text(c, null).trim());
            case BaseSQLTreeNode.NODE_TIMESTAMP_ESCAPE:
                return translateTimestamp(text(c, null).trim());
            case BaseSQLTreeNode.NODE_OUTER_JOIN_ESCAPE:
                return translateOuterJoin(text(c, null).trim());
            case BaseSQLTreeNode.NODE_ESCAPE_ESCAPE:
                return translateLikeEscape(text(c, null).trim());
        }
        boolean ret = e.type == BaseSQLTreeNode.NODE_CALL_FUNCTION_ESCAPE;
        if (ret)
            c = c.rightSibling; // the "?" of the return value
        // The name is everything before the first parenthesis; the arguments are split at the
        // commas directly inside it, so commas of nested calls and literals stay in their argument.
        BaseSQLTreeNode p = c;
        // p stops at the first parenthesised group; with none, p is null, the rest is the name and
        // args stays null.
        while (p != null && p.type != BaseSQLTreeNode.NODE_PAREN_ROOT)
            p = p.rightSibling;
        String name = text(c, p).trim();
        String[] args = null;
        if (p != null) {
            java.util.ArrayList<String> list = new java.util.ArrayList<String>();
            // The first child of the group is "(", so the arguments start after it; the loop stops
            // at a final ")".
            BaseSQLTreeNode from = p.leftMostChild.rightSibling, n = from;
            for (; n != null && !(n.rightSibling == null && ")".equals(n.value)); n = n.rightSibling) {
                if (n.type == BaseSQLTreeNode.NODE_COMMA) {
                    list.add(text(from, n).trim());
                    from = n.rightSibling;
                }
            }
            String last = text(from, n).trim();
            // An empty last argument is kept only after a comma: f() gives an empty array, while
            // f(a,) gives ["a", ""].
            if (!list.isEmpty() || last.length() > 0)
                list.add(last);
            args = list.toArray(new String[list.size()]);
        }
        // Any node that is neither the return-value call nor a function escape is translated as a
        // plain call.
        return ret ? translateCall(name, args, true)
            : e.type == BaseSQLTreeNode.NODE_FUNCTION_ESCAPE ? translateFunction(name, args)
            : translateCall(name, args, false);
    }

    /** The text of the siblings from first up to, not including, stop, with their subtrees. */
    static String text(BaseSQLTreeNode first, BaseSQLTreeNode stop) {
        StringBuilder b = new StringBuilder();
        // A node with children contributes only its children's text, not its own value.
        for (BaseSQLTreeNode n = first; n != null && n != stop; n = n.rightSibling) {
            if (n.leftMostChild != null)
                b.append(text(n.leftMostChild, null));
            else if (n.value != null)
                b.append(n.value);
        }
        return b.toString();
    }
}
