package com.lansadex.jdbc.base;

/**
 * One token of BaseSQLScanner. Types: 1 ",", 2 comment, 3 string literal, 4 quoted identifier,
 * 5 ".", 6 end of text, 7 "=", 8 "?", 9 word, 10 "(", 11 ")", 12 "{", 13 "}", 14 any other
 * character, 15 ";", 16 number, 17 whitespace.
 */
public class BaseSQLToken {
    public int type;
    public String value;

    /**
     * value is the exact source text of the token; it is empty only for type 6.
     */
    BaseSQLToken(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
