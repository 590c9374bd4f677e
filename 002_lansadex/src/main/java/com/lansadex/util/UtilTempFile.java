package com.lansadex.util;

import java.io.File;
import java.io.IOException;

public class UtilTempFile {
    /** A new empty file in the temp directory; the caller deletes it. */
    public static File createTempFile(String prefix) throws IOException {
        // The directory is the one File.createTempFile uses by default (java.io.tmpdir).
        return File.createTempFile(prefix, ".tmp");
    }
}
