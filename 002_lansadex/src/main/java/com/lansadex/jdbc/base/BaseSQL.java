package com.lansadex.jdbc.base;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A statement's SQL, parsed into a BaseSQLTreeNode tree: the root holds the tokens as leaves,
 * parentheses and escape clauses as subtrees. Processing bits: 1 translates the escape clauses
 * with the translator, 4 analyses the statement (getType, hasForUpdate, hasForReadOnly,
 * getSingleTableFromSpecification). Parameter markers are always found.
 */
public class BaseSQL implements BaseSQLTreeTraversalVisitor {
    /**
     * KEYWORDS and ESCAPE_TYPES are parallel: the keyword at index i gives the node type at index
     * i.
     */
    private static final String[] KEYWORDS = {"fn", "d", "t", "ts", "oj", "call", "escape"};
    private static final int[] ESCAPE_TYPES = {BaseSQLTreeNode.NODE_FUNCTION_ESCAPE,
        BaseSQLTreeNode.NODE_DATE_ESCAPE, BaseSQLTreeNode.NODE_TIME_ESCAPE,
        BaseSQLTreeNode.NODE_TIMESTAMP_ESCAPE, BaseSQLTreeNode.NODE_OUTER_JOIN_ESCAPE,
        BaseSQLTreeNode.NODE_CALL_PROCEDURE_ESCAPE, BaseSQLTreeNode.NODE_ESCAPE_ESCAPE};
    /**
     * Padded with blanks so a lookup of " word " matches whole words only, e.g. "order" but not
     * "or".
     */
    private static final String CLAUSES = " where group order having for union option ";
    private String original;
    private String formatted;
    private char quotingChar;
    private BaseEscapeTranslator translator;
    private BaseExceptions exceptions;
    private BaseSQLScanner scanner = new BaseSQLScanner();
    private BaseSQLTreeNode root = new BaseSQLTreeNode(BaseSQLTreeNode.NODE_ROOT);
    private ArrayList<BaseSQLTreeNode> parameters = new ArrayList<BaseSQLTreeNode>();
    private ArrayList<String> preceding = new ArrayList<String>();
    private StringBuilder text;
    private int mark;
    private int type;
    private boolean forUpdate;
    private boolean forReadOnly;
    private String table;

    public BaseSQL(String sql, int processing, char quotingChar,
                   BaseEscapeTranslator translator, BaseExceptions exceptions) throws SQLException {
        // Translation needs both bit 1 and a translator; otherwise "{" and "}" stay plain tokens.
        boolean escapes = (processing & 1) != 0 && translator != null;

        original = sql;
        this.quotingChar = quotingChar;
        this.translator = translator;
        this.exceptions = exceptions;
        scanner.setup(sql, '\'', quotingChar);
        // 6 is the end-of-text token type, so the root takes the whole statement.
        build(root, escapes, 6);
        if (escapes) {
            // Post-order, so nested escapes are translated before the escape holding them.
            BaseSQLTreePostOrderTraverser traverser = new BaseSQLTreePostOrderTraverser();
            traverser.setExceptions(exceptions);
            traverser.setVisitor(this);
            traverser.traverse(root);
        }
        // visit translates while translator is set and renders once it is null, so it must be
        // cleared before any format runs.
        this.translator = null;
        format();
        if ((processing & 4) != 0)
            analyze();
    }

    public String getFormatted() {
        return formatted;
    }

    public String getOriginal() {
        return original;
    }

    public int getParameterCount() {
        return parameters.size();
    }

    /** 1 = a single SELECT statement without INTO, else 0; 0 also when not analysed. */
    public int getType() {
        return type;
    }

    public boolean hasForUpdate() {
        return forUpdate;
    }

    public boolean hasForReadOnly() {
        return forReadOnly;
    }

    /** The table name when a select's FROM names exactly one table, else null. */
    public String getSingleTableFromSpecification() throws SQLException {
        return table;
    }

    /** The formatted text between the previous marker (or the start) and marker index. */
    public String getStringPreceedingParameter(int index) throws SQLException {
        checkIndex(index);
        return preceding.get(index);
    }

    /** Replaces marker index (0-based) by text in the formatted SQL. */
    public void setParameter(int index, String text) throws SQLException {
        checkIndex(index);
        // The marker node keeps its place in the tree; only its text changes, and the whole
        // statement is rendered again.
        parameters.get(index).value = text;
        format();
    }

    /** Renders the tree; the first run also collects the markers. */
    private void format() throws SQLException {
        BaseSQLTreePreOrderTraverser traverser = new BaseSQLTreePreOrderTraverser();

        // preceding is rebuilt on every render, parameters only on the first, while formatted is
        // still null.
        text = new StringBuilder();
        mark = 0;
        preceding.clear();
        traverser.setExceptions(exceptions);
        traverser.setVisitor(this);
        traverser.traverse(root);
        formatted = text.toString();
    }

    /** Reads the top level of a SELECT; parentheses and escapes count as single nodes. */
    private void analyze() {
        BaseSQLTreeNode n = significant(root.leftMostChild);

        if (!is(n, "select"))
            return;
        type = 1;
        // Once a FROM yields a name, later FROMs are not read.
        for (; n != null; n = significant(n.rightSibling)) {
            // A separator followed by more significant text means several statements; INTO means
            // SELECT INTO. Either makes type 0.
            if (n.type == BaseSQLTreeNode.NODE_STATEMENT_SEPARATOR && significant(n.rightSibling) != null || is(n, "into"))
                type = 0;
            else if (is(n, "for")) {
                BaseSQLTreeNode m = significant(n.rightSibling);
                forUpdate |= is(m, "update");
                forReadOnly |= is(m, "read") && is(significant(m.rightSibling), "only");
            } else if (is(n, "from") && table == null)
                table = table(significant(n.rightSibling));
        }
        // A statement that is not a plain select reports no table, even when a FROM was read.
        if (type == 0)
            table = null;
    }

    /**
     * The name (words, quoted identifiers and dots written together) at n, when only an alias
     * follows it before the next clause; null for joins, lists and subqueries.
     */
    private String table(BaseSQLTreeNode n) {
        StringBuilder name = new StringBuilder();

        // Whitespace, comments, commas and subtrees end the name, so only pieces written together
        // join: dbo.[Orders] with '[' quoting gives "dbo.[Orders]".
        for (; n != null && n.type == BaseSQLTreeNode.NODE_UNKNOWN && n.leftMostChild == null; n = n.rightSibling) {
            // Never empty: each scanner token before the end holds at least one character.
            char c = n.value.charAt(0);
            if (!Character.isLetter(c) && c != '_' && c != '#' && c != '@' && c != '.' && c != quotingChar)
                break;
            name.append(n.value);
        }
        // After the name, only alias words may follow up to a clause keyword or the statement's
        // end. A comma, subtree, escape or JOIN means more than one table source.
        for (n = significant(n); n != null && n.type != BaseSQLTreeNode.NODE_STATEMENT_SEPARATOR; n = significant(n.rightSibling)) {
            if (n.value != null && CLAUSES.indexOf(" " + n.value.toLowerCase() + " ") >= 0)
                break;
            if (n.type != BaseSQLTreeNode.NODE_UNKNOWN || n.leftMostChild != null || is(n, "join"))
                return null;
        }
        return name.length() == 0 ? null : name.toString();
    }

    private static BaseSQLTreeNode significant(BaseSQLTreeNode n) {
        while (n != null && (n.type == BaseSQLTreeNode.NODE_WHITESPACE || n.type == BaseSQLTreeNode.NODE_COMMENT))
            n = n.rightSibling;
        return n;
    }

    private static boolean is(BaseSQLTreeNode n, String word) {
        // Subtrees never match a word, so a parenthesised SELECT is not read as one.
        return n != null && n.leftMostChild == null && word.equalsIgnoreCase(n.value);
    }

    private void checkIndex(int index) throws SQLException {
        if (index < 0 || index >= parameters.size())
            throw exceptions.getException(6010);
    }

    /**
     * Adds the scanner's tokens to parent up to the token of type end: "(" opens a paren subtree
     * holding both parentheses, "{" an escape subtree holding the tokens after its keyword.
     */
    private void build(BaseSQLTreeNode parent, boolean escapes, int end) throws SQLException {
        for (BaseSQLToken t = scanner.getNextToken(); t.type != 6; t = scanner.getNextToken()) {
            BaseSQLTreeNode node;

            // The closing "}" ends the escape without being added.
            if (t.type == 13 && end == 13)
                return;
            // The "(" leaf goes inside the subtree, and the recursive call adds tokens up to and
            // including the matching ")".
            if (t.type == 10) {
                node = new BaseSQLTreeNode(BaseSQLTreeNode.NODE_PAREN_ROOT);
                node.setNextChild(new BaseSQLTreeNode(BaseSQLTreeNode.NODE_UNKNOWN, t.value));
                build(node, escapes, 11);
            } else if (t.type == 12 && escapes) {
                node = escape();
            } else {
                node = new BaseSQLTreeNode(t.type == 1 ? BaseSQLTreeNode.NODE_COMMA
                    : t.type == 2 ? BaseSQLTreeNode.NODE_COMMENT
                    : t.type == 8 ? BaseSQLTreeNode.NODE_PARAMETER
                    : t.type == 15 ? BaseSQLTreeNode.NODE_STATEMENT_SEPARATOR
                    : t.type == 17 ? BaseSQLTreeNode.NODE_WHITESPACE
                    : BaseSQLTreeNode.NODE_UNKNOWN, t.value);
            }
            parent.setNextChild(node);
            // The end token is kept as the last child, which is how ")" lands inside its subtree.
            if (t.type == end)
                return;
        }
        // Reaching the end of the text inside an escape means its "}" is missing.
        if (end == 13)
            throw exceptions.getException(6123, new String[] {original});
    }

    /** The escape after "{": "? = call" or a keyword, then its tokens up to the closing brace. */
    private BaseSQLTreeNode escape() throws SQLException {
        BaseSQLTreeNode node = new BaseSQLTreeNode(0);
        BaseSQLToken t = nextSignificant();

        if (t.type == 8) {
            node.setNextChild(new BaseSQLTreeNode(BaseSQLTreeNode.NODE_PARAMETER, t.value));
            // For "{? = call", the "=" and "call" tokens are consumed, not kept; the node holds
            // the marker, then the procedure tokens. If the token after "?" is not "=", "call" is
            // never read and the escape is rejected.
            if (nextSignificant().type == 7 && "call".equalsIgnoreCase(nextSignificant().value))
                node.type = BaseSQLTreeNode.NODE_CALL_FUNCTION_ESCAPE;
        } else if (t.type == 9) {
            // The keyword token is consumed. An unknown keyword leaves type 0, which is rejected
            // below.
            for (int i = 0; i < KEYWORDS.length; i++)
                if (KEYWORDS[i].equalsIgnoreCase(t.value))
                    node.type = ESCAPE_TYPES[i];
        }
        if (node.type == 0)
            throw exceptions.getException(6123, new String[] {original});
        build(node, true, 13);
        return node;
    }

    private BaseSQLToken nextSignificant() {
        BaseSQLToken t;
        while ((t = scanner.getNextToken()).type == 17 || t.type == 2) {}
        return t;
    }

    /** Translates an escape node (children done already) and puts the scanned result under it. */
    public boolean visit(BaseSQLTreeNode node, int traversalDepth) throws SQLException {
        if (translator != null) {
            // Relies on the escape node types lying in order after NODE_ESCAPE_ROOT, up to
            // NODE_ESCAPE_ESCAPE.
            if (node.type > BaseSQLTreeNode.NODE_ESCAPE_ROOT && node.type <= BaseSQLTreeNode.NODE_ESCAPE_ESCAPE) {
                String result = translator.translate(node);
                node.removeChildren();
                // As NODE_ESCAPE_ROOT the node falls outside the range and is not translated
                // again.
                node.type = BaseSQLTreeNode.NODE_ESCAPE_ROOT;
                // The first scan has finished by now, so the scanner can be reused for the
                // translated text.
                scanner.setup(result, '\'', quotingChar);
                // The result is scanned with escapes off, so any braces it contains stay plain
                // text.
                build(node, false, 6);
            }
        } else if (node.leftMostChild == null && node.value != null) {
            if (node.type == BaseSQLTreeNode.NODE_PARAMETER) {
                // Example: "a ? b ?" gives preceding "a " and " b ", since mark moves past each
                // marker's text, whether substituted or not.
                preceding.add(text.substring(mark));
                if (formatted == null)
                    parameters.add(node);
                mark = text.length() + node.value.length();
            }
            text.append(node.value);
        }
        return true;
    }
}
