/*
 * A growing list of table type names, read back by zero-based index in the order they were added.
 */
package com.lansadex.jdbc.base;

import com.lansadex.util.UtilVectorUnsynced;

public class BaseTableTypes {
    private static String footprint =  "$Revision:   3.1.1.0  $";
    
    UtilVectorUnsynced tableTypes = new UtilVectorUnsynced();

    public void add(String tableType) {
        tableTypes.addElement(tableType);
    }
    
    public String get (int index) {
        return (String)tableTypes.elementAt(index);
    }
    
    public int count () {
        return tableTypes.size();
    }
}
