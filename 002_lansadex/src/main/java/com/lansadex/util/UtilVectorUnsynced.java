/*
 * Adds Vector-style method names to ArrayList, each forwarding to its ArrayList counterpart
 * without locking.
 */
package com.lansadex.util;

import java.util.ArrayList;

/**
 * An unsynchronized Vector.
 */
public class UtilVectorUnsynced extends ArrayList<Object> {
    public void addElement(Object o) {
        add(o);
    }

    public Object elementAt(int index) {
        return get(index);
    }

    public void removeAllElements() {
        clear();
    }
}
