package com.lansadex.jdbc.base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Specializes java.sql.ParameterMetaData with Base Driver functionality.
 */
public class BaseParameterMetaData implements ParameterMetaData {

    private static String footprint = "$Revision:   3.1.2.0  $";

    /**
     * The no-arg constructor leaves this null, and every accessor below dereferences it.
     */
    BaseParameters parameters;

    /** constructor with parameter set */
    public BaseParameterMetaData(BaseParameters parameters) {
        this.parameters = parameters;
    }

    /** no-arg constructor, for derivation */
    public BaseParameterMetaData() {
    }

    /**
     * Gets the number of parameters the PreparedStatement object for which 
     * this ParameterMetaData contains information.
     *
     * @returns The number of parameters in the PreparedStatement.
     * @exception SQLException if a database access error occurs 
     */
    public int getParameterCount()
            throws SQLException {
        // This is the number of parameter slots, whether or not they are bound.
        return parameters.count();
    }

    /**
     * Is the PreparedStatement parameter null-able.

     * @param param The parameter index
     * @returns The nullability status of the given parameter; one of 
     *  ParameterMetaData.NoNulls, ParameterMetaData.nullable, or 
     *  ParameterMetaData.parameterNullableUnknown.
     * @exception SQLException if a database access error occurs.
     */
    public int isNullable(int param)
            throws SQLException {
        // The JDBC index is 1-based while the info array is 0-based, so param 1 reads index 0. A
        // slot with no recorded info raises error 6088. Param 0 or less raises error 6010 with
        // SQLState 07009.
        return parameters.getParameterInfo(param - 1).nullable;
    }

    /**
     * Is the PreparedStatement parameter signed.

     * @param param The parameter index
     * @returns true if the parameter is signed; false otherwise.
     * @exception SQLException if a database access error occurs 
     */
    public boolean isSigned(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).signed;
    }

    /**
     * What is the precision of the PreparedStatement parameter.

     * @param param The parameter index
     * @returns The precision of the given parameter. For decimal numbers, this
     * is the number of digits. For Char and Clob types, it is max length. 
     * @exception SQLException if a database access error occurs 
     */
    public int getPrecision(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).precision;
    }

    /**
     * What is the scale of the PreparedStatement parameter.

     * @param param The parameter index
     * @returns The scale of the given parameter.
     * @exception SQLException if a database access error occurs  
     */
    public int getScale(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).scale;
    }
    /**
     * What is the SQL type of the PreparedStatement parameter.

     * @param param The parameter index

     * @returns The SQL type of the given parameter.
     * This value is always one of the constants defined in java.sql.Types.
     * @exception SQLException if a database access error occurs
     */
    public int getParameterType(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).sqlType;
    }
    /**
     * Get the SQL type name of the PreparedStatement parameter.

     * @param param The parameter index

     * @returns The type name of the parameter as used by a specific database.
     * @exception SQLException if a database access error occurs
     */
    public String getParameterTypeName(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).nativeTypeName;
    }
    /**
     * What is the Java type of the PreparedStatement parameter.

     * @param param The parameter index

     * @returns The Java class type of the parameter.
     * @exception SQLException if a database access error occurs 
     */
    public String getParameterClassName(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).typeClassName;
    }
    /**
     * Get the mode type of the PreparedStatement parameter.

     * @param param The parameter index

     * @returns The mode of the given parameter: one of
     * ParameterMetaData.parameterModeUnknown, ParameterMetaData.parameterModeIn, 
     * ParameterMetaData.parameterModeInOut, or ParameterMetaData.parameterModeOut.
     * @exception SQLException if a database access error occurs  
     */
    public int getParameterMode(int param)
            throws SQLException {
        return parameters.getParameterInfo(param - 1).mode;
    }

  // JDBC 4.x methods this driver framework never offered.
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  /**
   * Both methods always throw, so isWrapperFor never answers false.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
}
