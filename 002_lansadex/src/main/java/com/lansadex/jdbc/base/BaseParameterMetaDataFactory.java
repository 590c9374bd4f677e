/*
 * Returns a new BaseParameterMetaData over the given parameter set on every call.
 */
package com.lansadex.jdbc.base;

import java.sql.ParameterMetaData;

public final class BaseParameterMetaDataFactory {

    private static String footprint = "$Revision:   3.0.5.0  $";

    static ParameterMetaData getMetaData(BaseParameters parameters) {
        return new BaseParameterMetaData(parameters);
    }
}
