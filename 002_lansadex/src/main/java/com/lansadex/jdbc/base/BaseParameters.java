package com.lansadex.jdbc.base;

import java.sql.SQLException;

/**
 * A set of BaseParameterData objects.
 */
public class BaseParameters {

    private static String footprint = "$Revision:   3.11.1.0  $";

    private BaseExceptions exceptions;
    /**
     * Indexed from 0, unlike the 1-based ordinals used for parametersIn and parametersOut.
     */
    BaseParameterInfo[] parameterMetaData;

    private BaseParameter[] parametersIn;
    private BaseParameter[] parametersOut;
    boolean outputParamRegistered = false;

    /**
     * Both arrays always have the same length, and count() reports it.
     */
    public BaseParameters(int size, BaseExceptions exceptions) {
        parametersIn = new BaseParameter[size];
        parametersOut = new BaseParameter[size];
        this.exceptions = exceptions;
    }

    /** copy constructor */
    public BaseParameters(BaseParameters other,
                                  BaseExceptions exceptions) {
        parametersIn = new BaseParameter[other.parametersIn.length];
        parametersOut = new BaseParameter[other.parametersOut.length];
        this.exceptions = exceptions;
        // Each bound parameter is copied below, but this info array is shared with the source.
        parameterMetaData = other.parameterMetaData;
        for (int i = 0; i < parametersIn.length; i++) {
            if (other.parametersIn[i] != null) {
                parametersIn[i] = new BaseParameter(other.parametersIn[i]);
            }
            if (other.parametersOut[i] != null) {
                parametersOut[i] = new BaseParameter(other.parametersOut[i]);
                // One or more output param is registered
                outputParamRegistered = true;
            }
        }
    }

    /** Change a parameter data */
    public void set(int param, int dir, BaseParameter data) throws SQLException {
        try {
            // Any direction other than DIR_IN or DIR_OUT, including DIR_INOUT, stores nothing.
            if (dir == BaseParameter.DIR_IN) 
                this.parametersIn[param - 1] = data;
            else if (dir == BaseParameter.DIR_OUT) {
                // One or more output param is registered
                this.parametersOut[param - 1] = data;
                // Nothing in this class resets this flag, not even clearOutput.
                this.outputParamRegistered = true;
            }
        }  catch (ArrayIndexOutOfBoundsException e) {
            // With size 3, param 0 or 4 reaches index -1 or 3 and is reported as error 6010 with
            // SQLState 07009.
            throw exceptions.getException(6010,
                    "07009");
        }

    }
    /**
     * Return a parameter for use. Initialized as a null.
     * Only for dir_in for now
     */
    public BaseParameter getParameter(int param) throws SQLException {
        try {
            BaseParameter bdp = parametersIn[param - 1];
            if (bdp == null) {
                // The empty parameter is stored in the slot, so later calls and get() see the same
                // object the caller fills in.
                bdp = new BaseParameter();
                parametersIn[param - 1] = bdp;
            }
            return bdp;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw exceptions.getException(6010,
                    "07009");
        }
    }

    /**
     * Clear the parameters. Set all to null.
     */
    public void clearInput() {
        // The objects are kept, only nulled with type 0, and haveMinimalBindings treats type 0
        // input as unbound.
        int n = count();
        for (int i = 0; i < n; i++) {
            if (parametersIn[i] != null) {
                // set the sqlType to 0 as the type will be set when
                // registered and we'll escape out if unregistered
                parametersIn[i].setNull(
                        0);
            }
        }
    }

    public void clearOutput() {
        int n = count();
        for (int i = 0; i < n; i++) {
            if (parametersOut[i] != null) {
                // set the sqlType to 0 as the type will be set when
                // registered and we'll escape out if unregistered
                parametersOut[i].setNull(
                        0);
            }
        }
    }    

    /**
     * The number of parameters in this set
     */
    public int count() {
        return parametersIn.length;
    }

    /**
     * Are any output params registered
     */
    protected boolean anyOutputParamsRegistered() {
        return outputParamRegistered;
    }

    /**
     * Get a parameter. Note the the param 
     * can be of type dir in or out or inout.
     * For in and inout the data in this is
     * non null, while for out the second
     * data is non null
     */
    public BaseParameter  get(int param, int dir)
            throws SQLException {
        try {
            BaseParameter bpd = null;
            if (dir == BaseParameter.DIR_IN) 
                bpd =  parametersIn[param - 1];
            else if (dir == BaseParameter.DIR_OUT)
                bpd = parametersOut[param - 1];
            return bpd;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw exceptions.getException(6010,
                    "07009");
        }
    }
    /**
     * Get an input parameter. Using JDBC indexing - starting
     * with 1
     */
    public BaseParameter  getInput(int param)
            {
        // No range check here, so a bad ordinal throws ArrayIndexOutOfBoundsException rather than
        // SQLException.
        return parametersIn[param - 1];
    }
    /**
     * Get an output parameter. Using JDBC indexing - starting
     * with 1
     */
    public BaseParameter  getOutput(int param)
            {
        return parametersOut[param - 1];
    }

    /**
     * Is this a valid ordinal.
     * Ordinals are one origin and are valid
     * between 1 and size
     */
    boolean isValidOrdinal(int nth) {
        // Valid ordinals run from 1 to count(), both inclusive.
        if (nth <= 0 || nth > count())
            return false;
        return true;
    }

    /** 
     * Do we have minimal bindings for everyone. 
     * Atleast in or out is not null
     */
    protected boolean haveMinimalBindings() {
        boolean allBound = true;
        int n = count();
        int countIn = 0, countOut = 0;

        for (int i = 0; i < n; i++) {
            // Each slot is counted at most once, as input with a non-zero type or else as a
            // registered output. The sum reaches n only if every slot is bound. For example, with
            // n=2, a typed in[0] and a set out[1] give true.
            if (parametersIn[i] != null &&
                parametersIn[i].getType() != 0) {
                countIn++;
            } else if (parametersOut[i] != null) {
                countOut++;
            }
        }

        if (countIn + countOut < n)
            allBound = false;
        return allBound;
    }

    /**
     * This param is a 0-based index. The array is created on first use with count() slots.
     */
    public void setParameterInfo(int param, BaseParameterInfo parameterData) {
        if (this.parameterMetaData == null) {
            this.parameterMetaData = new BaseParameterInfo[count()];
        }

        // note - we may need to warn
        this.parameterMetaData[param] = parameterData;
    }

    public BaseParameterInfo getParameterInfoOrNull(int param) throws SQLException {
        try {
            // An index past the end or an empty slot gives null. A negative index goes to the
            // catch.
            return (parameterMetaData == null || param > parameterMetaData.length -1 ||
                    parameterMetaData[param] == null) ? null : parameterMetaData[param];
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw exceptions.getException(6010,
                    "07009");
        }
    }

    public BaseParameterInfo getParameterInfo(int param) throws SQLException {
        try {
            if (parameterMetaData == null || param > parameterMetaData.length -1
                    || parameterMetaData[param] == null) {
                // Error 6088 means the index is in range but no info has been recorded for it.
                throw exceptions.getException(6088);
            }
            return parameterMetaData[param];
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw exceptions.getException(6010,
                    "07009");
        }
    }

}
