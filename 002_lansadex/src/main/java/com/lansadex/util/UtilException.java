package com.lansadex.util;

/**
 * Error of the I/O and utility layers; the code is a message number that
 * BaseExceptions turns into an SQLException (1001 I/O, 1002 character set, 1029 timeout).
 */
public class UtilException extends Exception {
    private int errorCode;

    public UtilException(int errorCode) {
        this(errorCode, null);
    }

    /**
     * detail becomes the exception message and may be null, as the one-argument constructor passes
     * it.
     */
    public UtilException(int errorCode, String detail) {
        super(detail);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
