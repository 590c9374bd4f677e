package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseColumn;
import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseImplResultSet;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Oracle Columns Result Set
 */

//map oracle resultset metadata to non-spec resultset columns
public class OracleColumnsImplResultSet extends BaseImplResultSet {
    private static String footprint = "$Revision:   1.1.1.0  $";
    private String tableOwner;
    private String tableName;
    private BaseColumn resultSetMetaData[];

    /**
     * One row per entry of rmetadata; an empty array yields no rows. Row n reads rmetadata[n - 1],
     * so cursorPosition must be 1-based while reading.
     */
    public OracleColumnsImplResultSet(BaseColumn[] rmetadata, String _tableSchem, String _tableName) throws SQLException {
        tableOwner = _tableSchem;
        tableName = _tableName;
        cursorPosition = 0;
        resultSetMetaData = rmetadata;
        maxCursorPosition = resultSetMetaData.length;
    }

    public void close() throws SQLException {
        reset();
    }

    // BaseImplResultSet overrides

    public int getColumnAccess() {
        return COLUMN_ACCESS_UNLIMITED;
    }

    /**
     * Builds a fresh value on each call. The row comes from cursorPosition, not type. Column
     * indexes outside 1..22 return a value with nothing set.
     */
    public BaseData getData(int columnIndex, int type) throws SQLException {
        BaseData row = new BaseData(null);

        switch (columnIndex) {
            case 1: //TABLE_CAT String => table catalog (may be null)
                // The catalog is an empty string, not null.
                row.setString("");
                break;
            case 2: //TABLE_SCHEM String => table schema (may be null)
                row.setString(tableOwner);
                break;
            case 3: // TABLE_NAME String => table name
                row.setString(tableName);
                break;
            case 4: //COLUMN_NAME String => column name
                row.setString(resultSetMetaData[cursorPosition - 1].name);
                break;
            case 5: //DATA_TYPE short => SQL type from java.sql.Types
                row.setInteger(resultSetMetaData[cursorPosition - 1].type);
                break;
            case 6: //TYPE_NAME String => Data source dependent type name
                // Every entry must be an OracleColumn or this cast fails. Code 181 gets a fixed
                // name because its column may carry "varchar2" as typeName.
                if (((OracleColumn) resultSetMetaData[cursorPosition - 1]).OCINativeType == 181) {
                    row.setString("TIMESTAMP WITH TIME ZONE");
                } else
                    row.setString(resultSetMetaData[cursorPosition - 1].typeName.toUpperCase());
                break;
            case 7: //COLUMN_SIZE int => column size.
                row.setInteger(resultSetMetaData[cursorPosition - 1].precision);
                break;
            case 8: //BUFFER_LENGTH int => is not used.
                row.setInteger(0);
                break;
            case 9: //DECIMAL_DIGITS int => Number of fractional digits.
                int coltype = (resultSetMetaData[cursorPosition - 1].type);

                // Only DECIMAL, DATE and TIMESTAMP report a scale; all other types get null.
                if (coltype == Types.DECIMAL || coltype == Types.DATE || coltype == Types.TIMESTAMP)
                    row.setInteger(resultSetMetaData[cursorPosition - 1].scale);
                else
                    row.setNull(Types.INTEGER);
                break;
            case 10:    /*
                        * NUM_PREC_RADIX int => Radix (typically either 10 or 2). For
                        * DATA_TYPE SQL_INTERVAL_YEAR_TO_MONTH, and
                        * SQL_INTERVAL_DAY_TO_SECOND the column contains the value
                        * 10. For approximate numeric types,
                        * SQL_DESC_NUM_PREC_RADIX contains the value 2. For exact
                        * numeric types, SQL_DESC_NUM_PREC_RADIX contains the value
                        * 10. Otherwise, SQL_DESC_NUM_PREC_RADIX contains 0.
                        */
                coltype = (resultSetMetaData[cursorPosition - 1].type);
                // REAL, DOUBLE and DECIMAL report 10; every other type gets null.
                switch (coltype) {
                    case Types.REAL:
                    case Types.DOUBLE:
                    case Types.DECIMAL:
                        row.setInteger(10);
                        break;
                    default:
                        row.setNull(Types.INTEGER);
                }
                break;
            case 11: //NULLABLE int => is NULL allowed.
                row.setInteger(resultSetMetaData[cursorPosition - 1].isNullable);
                break;
            case 12: //REMARKS String => comment describing column (may be null)
                row.setNull(Types.CHAR);
                break;
            case 13: //COLUMN_DEF String => default value (may be null)
                row.setNull(Types.CHAR);
                break;
            case 14: //SQL_DATA_TYPE int => unused
                row.setNull(Types.INTEGER);
                break;
            case 15: //SQL_DATETIME_SUB int => unused
                row.setNull(Types.INTEGER);
                break;
            case 16: //CHAR_OCTET_LENGTH int => the maximum number of bytes in
                // a column's character data
                coltype = (resultSetMetaData[cursorPosition - 1].type);
                // Reports `precision` for character and CLOB types; LONG and CLOB therefore give
                // Integer.MAX_VALUE.
                if ((coltype == Types.CHAR) ||
                        (coltype == Types.CLOB) || (coltype == Types.VARCHAR) ||
                        (coltype == Types.LONGVARCHAR)) {
                    row.setInteger(resultSetMetaData[cursorPosition - 1].precision);
                } else
                    row.setNull(Types.INTEGER);
                break;
            case 17: //ORDINAL_POSITION int => index of column in table
                // 1-based, matching the cursor position.
                row.setInteger(cursorPosition);
                break;
            case 18: // IS_NULLABLE String => "YES" - if it is possible to
                // include NULL in the result set column; "NO" - if it
                // is not possible.
                row.setString(resultSetMetaData[cursorPosition - 1].isNullable == DatabaseMetaData.columnNullable ?
                        "YES" : "NO");
                break;
            case 19:
                // SCOPE_CATALOG String => Can be null. The value returned
                // for SCOPE_CATALOG is a catalog name.
                row.setNull(Types.CHAR);
                break;
            case 20:
                // SCOPE_SCHEMA String => Can be null. The value returned
                // for SCOPE_SCHEMA is a schema name.
                row.setNull(Types.CHAR);
                break;
            case 21:
                // SCOPE_TABLE String => Can be null. The value returned
                // for SCOPE_TABLE is a table name.
                row.setNull(Types.CHAR);
                break;
            case 22:
                // SOURCE_DATA_TYPE short => Can be null. For DISTINCT
                // type columns, the value returned is the source type of the
                // column; for user-defined REF columns, the value returned
                // is the source type of the base type of the REF column. For
                // all other cases, the value returned is NULL.
                row.setNull(Types.CHAR);
                break;
            default:
                break;
        }
        return row;
    }
}
