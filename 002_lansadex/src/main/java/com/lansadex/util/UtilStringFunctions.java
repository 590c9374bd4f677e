package com.lansadex.util;

public class UtilStringFunctions {
    /** Index of the first occurrence of find in s ignoring case, or -1. */
    public static int searchStringCi(String s, String find) {
        // An empty find matches at 0; a find longer than s never enters the loop and gives -1.
        for (int i = 0; i <= s.length() - find.length(); i++)
            if (s.regionMatches(true, i, find, 0, find.length()))
                return i;
        return -1;
    }
}
