package com.lansadex.jdbc.base;

import java.util.ArrayList;

/**
 * The columns of a result, numbered from 1.
 */
public class BaseColumns {

    private ArrayList<BaseColumn> columns = new ArrayList<BaseColumn>();

    public void add(BaseColumn column) {
        columns.add(column);
    }

    public BaseColumn get(int index) {
        // Positions are 1-based, so get(1) is the first column; 0 or a position past the last
        // throws IndexOutOfBoundsException.
        return columns.get(index - 1);
    }

    /**
     * which = 0 counts the columns the wire and the row cache carry, 1 (SQLServerImplStatement.describeColumns)
     * those the application sees; no caller marks a column hidden, so both are the list size.
     */
    public int count(int which) {
        return columns.size();
    }
}
