package com.lansadex.util;

public class UtilJDKVersionChecker {
    /** The Java specification version, e.g. 1.8 or 17. */
    public static float getJVMVersion() {
        // "1.8" gives 1.8f and "17" gives 17.0f, so old and new schemes compare as numbers.
        return Float.parseFloat(System.getProperty("java.specification.version"));
    }
}
