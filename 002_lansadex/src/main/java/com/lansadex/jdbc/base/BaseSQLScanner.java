/*
 * Scans SQL text left to right, one token per getNextToken call, with pos marking where the next
 * token starts.
 */
package com.lansadex.jdbc.base;

/**
 * Splits SQL text into BaseSQLTokens; the token values joined give the text back unchanged.
 * After the end every call returns another type 6 token.
 */
public class BaseSQLScanner {
    /**
     * Parallel to PUNCTUATION: for example ',' gives 1, '?' gives 8 and ';' gives 15.
     */
    private static final String PUNCTUATION = ",.=?(){};";
    private static final int[] PUNCTUATION_TYPES = {1, 5, 7, 8, 10, 11, 12, 13, 15};
    private String sql;
    private int pos;
    private char literalQuote;
    private char identifierQuote;

    public BaseSQLScanner() {
    }

    /**
     * @param literalQuote opens and closes string literals
     * @param identifierQuote opens quoted identifiers; "[" is closed by "]"
     */
    public void setup(String sql, char literalQuote, char identifierQuote) {
        // Null text is scanned as empty, so the first call already returns the end token.
        this.sql = sql == null ? "" : sql;
        pos = 0;
        this.literalQuote = literalQuote;
        this.identifierQuote = identifierQuote;
    }

    public BaseSQLToken getNextToken() {
        int len = sql.length(), start = pos, type;

        // pos is not advanced here, so every further call also yields an empty type 6 token.
        if (pos >= len)
            return new BaseSQLToken(6, "");
        char c = sql.charAt(pos++);
        // At the last character next is 0, which cannot start a two-character comment.
        char next = pos < len ? sql.charAt(pos) : 0;
        if (Character.isWhitespace(c)) {
            while (pos < len && Character.isWhitespace(sql.charAt(pos)))
                pos++;
            type = 17;
        } else if (c == '-' && next == '-') {
            // A line comment stops before the newline, which then begins the following whitespace
            // token; an unterminated one runs to the end.
            pos = sql.indexOf('\n', pos);
            pos = pos < 0 ? len : pos;
            type = 2;
        } else if (c == '/' && next == '*') {
            pos = sql.indexOf("*/", pos + 1);
            pos = pos < 0 ? len : pos + 2;
            type = 2;
        } else if (c == literalQuote) {
            skipQuoted(c);
            type = 3;
        } else if (c == identifierQuote) {
            // An unclosed literal or identifier extends to the end of the text.
            skipQuoted(c == '[' ? ']' : c);
            type = 4;
        } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            // '$' and digits may continue a word but not start one.
            while (pos < len && (Character.isLetterOrDigit(c = sql.charAt(pos)) || c == '_' || c == '@' || c == '#' || c == '$'))
                pos++;
            type = 9;
        } else if (Character.isDigit(c)) {
            // Letters and dots stay in a number, so "1.5e3" is one token, but "1e-3" splits at
            // '-'.
            while (pos < len && (Character.isLetterOrDigit(c = sql.charAt(pos)) || c == '.'))
                pos++;
            type = 16;
        } else {
            int i = PUNCTUATION.indexOf(c);
            type = i < 0 ? 14 : PUNCTUATION_TYPES[i];
        }
        return new BaseSQLToken(type, sql.substring(start, pos));
    }

    /** Moves past the closing quote; a doubled closing quote stands for itself. */
    private void skipQuoted(char close) {
        // For 'it''s', the doubled quote after "it" is consumed and scanning continues; the final
        // quote, with no second one after it, ends the literal.
        while (pos < sql.length()) {
            if (sql.charAt(pos++) == close) {
                if (pos < sql.length() && sql.charAt(pos) == close)
                    pos++;
                else
                    return;
            }
        }
    }
}
