package com.lansadex.jdbc.base;

/**
 *  This class represents all meta information that we might
 *  know about a parameter.  While this might include "sqlType"
 *  and "scale", it may not since a developer may not set these
 *  values when binding a parameter.  Also note that the actual
 *  "sqlType" may differ from what we would guess based on
 *  a JDBC type.  For example, in the case of a VARCHAR,
 *  is it really a VARCHAR?  What is its length? these values
 *  are not specified in the JDBC type, but may be specified in
 *  the BaseParameterInfo.
 */
public class BaseParameterInfo {

    private static String footprint = "$Revision:   3.1.5.0  $";

    public int sqlType;
    public int mode;
    public int nullable;
    public boolean signed;
    public int precision;
    public int scale;
    public String nativeTypeName;
    public String typeClassName;

    // Sets the type, plus the default precision, scale and class name for it
    public void setType(int sqlType) {
        this.sqlType = sqlType;
        // info[1] is the default precision and info[2] the default scale. A value of -1 means no
        // default, so the earlier precision or scale is left unchanged.
        int[] info = BaseData.getInfoForSQLType(sqlType);
        if (info[1] != -1)
            this.precision = info[1];
        if (info[2] != -1)
            this.scale = info[2];
        typeClassName = BaseData.mapJDBCTypeToJavaObjectTypeName(sqlType);
    }
}
