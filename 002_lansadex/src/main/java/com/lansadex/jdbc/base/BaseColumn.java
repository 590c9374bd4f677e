/*
 * Holds a result column's metadata as public fields. The constructor fills defaults through the
 * overridable initializeFields(): empty names, VARCHAR, nullability unknown, searchable and
 * writable.
 */
package com.lansadex.jdbc.base;

import java.sql.DatabaseMetaData;
import java.sql.Types;

/**
 * Description of a result column.
 */
public class BaseColumn {

    public String name;
    public String label;
    public String typeName;
    public int type;            // java.sql.Types
    public int baseDataType;    // BaseData type for that JDBC type
    public int precision;
    public int scale;
    public int displaySize;
    public int isNullable;
    public int isSearchable;
    public boolean isCaseSensitive;
    public boolean isSigned;
    public boolean isWritable;

    public BaseColumn() {
        initializeFields();
    }

    protected void initializeFields() {
        name = label = typeName = "";
        type = Types.VARCHAR;
        baseDataType = 10;
        precision = scale = displaySize = 0;
        isNullable = DatabaseMetaData.columnNullableUnknown;
        isSearchable = DatabaseMetaData.typeSearchable;
        isCaseSensitive = isSigned = false;
        isWritable = true;
    }

    /** Also sets baseDataType, and isSigned for the numeric types (callers set precision and scale). */
    public void setType(int jdbcType) {
        type = jdbcType;
        // type and baseDataType stay in step only when set through setType; assigning type
        // directly leaves baseDataType unchanged.
        baseDataType = BaseData.mapJDBCTypeToJavaObjectType(jdbcType);
        switch (jdbcType) {
            // REAL, FLOAT and DOUBLE count as signed along with the integer and decimal types.
            // Every other type, BIT and CHAR included, clears isSigned.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                isSigned = true;
                break;
            default:
                isSigned = false;
        }
    }
}
