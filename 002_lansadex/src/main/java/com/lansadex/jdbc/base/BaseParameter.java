/*
 * Holds one statement parameter's value, on top of BaseData, with the requested SQL type, scale,
 * calendar and character-conversion settings. Constructors fill in whichever of these the caller
 * supplies. The date and time getters use the requested SQL type to strip the unwanted date or
 * time part before falling back to BaseData. getTransliterator resolves the conversion object when
 * asked.
 */
package com.lansadex.jdbc.base;

import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * JDBC data representation for query parameters.
 */
public class BaseParameter extends BaseData {

    private static String footprint = "$Revision:   3.4.1.0  $";

    //direction type constants
    public static final int DIR_IN = 1;
    public static final int DIR_OUT = 2;
    public static final int DIR_INOUT = 4;
    
    //lansadex private constant
    public static final int TYPE_UNSPECIFIED = Integer.MAX_VALUE;

    /**
     * Stays TYPE_UNSPECIFIED until one of the typed constructors or the copy constructor assigns
     * it.
     */
    public int sqlType = TYPE_UNSPECIFIED;
    public int scale = -1; //-1 when the BaseParameter has no scale
    public Calendar cal;
    
    public UtilTransliterator transliterator;
    public String transliteratorCharSet;

    /** no-arg constructor */
    public BaseParameter() {
    }

    /** copy constructor */
    public BaseParameter(BaseParameter other) {
        // Calendar and transliterator references are shared with the source, not duplicated, so
        // changes to those objects show through both parameters.
        super.populate(other);
        sqlType = other.sqlType;
        scale = other.scale;
        cal = other.cal;
        transliterator = other.transliterator;
        transliteratorCharSet = other.transliteratorCharSet;
    }

    /**
     *  Create a BaseParameterData given a pt JDBC type, object
     *  and sql type.
     */
    public BaseParameter(int sqlType, int jdbcType, Object obj) {
        super(jdbcType, obj);
        this.sqlType = sqlType;
    }

    /**
     *  Create a BaseParameterData given a pt JDBC type, object
     *  scale, and sql type.
     */
    public BaseParameter(int sqlType, int jdbcType,
                                 Object obj, int scale) {
        super(jdbcType, obj);
        this.sqlType = sqlType;
        this.scale = scale;
    }
    /**
     *  Create a BaseParameterData given a pt JDBC type, object,
     *  Calendar,  and sql type.
     */
    public BaseParameter(int sqlType, int jdbcType,
                                 Object obj, Calendar cal) {
        super(jdbcType, obj);
        this.sqlType = sqlType;
        this.cal = cal;
    }
    /**
     * Specialize BaseData.getTime
     */
    public Time getTime(BaseExceptions exceptions) throws SQLException {
        // Only values stored under type code 12 that are not null get special handling. Anything
        // else goes straight to BaseData.getTime.
        if (getType() == 12) {
            if (!isNull()) {
                if (sqlType == Types.TIMESTAMP || sqlType == Types.TIME) {
                    Time time = (Time) getObject();
                    // Rebuilding from hours, minutes and seconds drops the date part and any
                    // milliseconds. For example, 2001-05-03 10:15:30.250 becomes 10:15:30 on
                    // 1970-01-01.
                    return new Time (time.getHours(), time.getMinutes(),
                                                         time.getSeconds());

                } else if (sqlType == Types.DATE) {
                    // A TIME value requested from a parameter typed as DATE is reported as an
                    // unsupported conversion.
                    unsupportedConversion(exceptions);
                }
            }
        }
        return super.getTime(exceptions);
    }
    /**
     * Specialize BaseData.getDate
     */
    public Date getDate(BaseExceptions exceptions) throws SQLException {
        if (getType() == 11) {
            if (!isNull()) {
                if (sqlType == Types.TIMESTAMP || sqlType == Types.DATE) {
                    Date date = (Date) getObject();
                    // Rebuilding from year, month and day drops the time of day.
                    return new Date (date.getYear(), date.getMonth(),
                                      date.getDate());
                } else if (sqlType == Types.TIME) {
                    unsupportedConversion(exceptions);
                }
            }
        }
        return super.getDate(exceptions);
    }
    /**
     * Specialize BaseData.getTimestamp
     */
    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        if (getType() == 13) {
            if (!isNull()) {
                // For a DATE-typed parameter, the time fields are zeroed, so 1999-12-31 23:59:59
                // becomes 1999-12-31 00:00:00.0.
                if (sqlType == Types.DATE) {
                    Timestamp tmp = (Timestamp) getObject();
                    return new Timestamp(tmp.getYear(), tmp.getMonth(),
                                         tmp.getDate(), 0,0,0,0);
                } else if (sqlType == Types.TIME) {
                    Timestamp tmp = (Timestamp) getObject();
                    // For a TIME-typed parameter, the date is forced to year 70 (1900 + 70), month
                    // 0 and day 1, while the clock fields and nanoseconds are kept.
                    return new Timestamp(70, /* Jan 1, 1970 */
                                         0, 1,
                                         tmp.getHours(), tmp.getMinutes(),
                                         tmp.getSeconds(), tmp.getNanos());
                }
            }
        }
        return super.getTimestamp(exceptions);
    }
    
    /**
     *  Return a transliterator based on the transliterator or
     *  the transliteratorCharSet. If both are null, return
     *  null
     */
    public UtilTransliterator getTransliterator() {
        UtilTransliterator trans = null;
        // An explicitly set transliterator takes priority over the charset name.
        if (transliterator != null ) {
            trans = transliterator;
        } else if (transliteratorCharSet != null) {
            // A new transliterator is built on each call and is not stored back in the field. If
            // creating it fails, the method returns null.
            try {
                trans = UtilTransliterator.GetNewTransliterator(transliteratorCharSet);
            }catch (UtilException e) {
                // ignored; null is returned
            }
        }
        return trans;
    }

}
