/*
 * A result set with one row per table type name in a BaseTableTypes; the cursor starts at 0 and
 * ends at the number of names.
 */
package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * $Revision:   3.0.5.0  $
 */
public class BaseTableTypesImplResultSet extends BaseImplResultSet {
    private static String footprint =  "$Revision:   3.0.5.0  $";
    
    private BaseTableTypes tableTypes;

    public BaseTableTypesImplResultSet(BaseTableTypes tableTypes) {
	this.tableTypes = tableTypes;
	this.cursorPosition = 0;
        this.maxCursorPosition = tableTypes.count();
    }

    public void close() throws SQLException {
    }

    public int getColumnAccess() {
        return COLUMN_ACCESS_UNLIMITED;
    }
    
    public BaseData getData(int ordinal, int type) throws SQLException {
		// The cursor is one-based, so row 1 reads entry 0; ordinal and type are ignored.
		return new BaseData(tableTypes.get(cursorPosition-1));
    }
}
