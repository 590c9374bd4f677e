package com.lansadex.util;

/**
 * Debug object of a connection; assert_ checks only when Java assertions are enabled (-ea).
 */
public class UtilDebug {
    /**
     * With assertions off, the caller still evaluates the condition but nothing checks it.
     */
    public static void assert_(String message, boolean condition) {
        assert condition : message;
    }
}
