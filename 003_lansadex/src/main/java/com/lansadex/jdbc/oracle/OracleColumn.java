/*
 * Turns the describe values for one Oracle result column (native type code, length, precision,
 * scale, nullability and character set) into the JDBC column metadata held by BaseColumn. The
 * constructor calls initializeFields, copies the attributes shared by every type, then switches on
 * the native type code to choose the java.sql.Types value, the type name, precision, scale and
 * display size. It also fills m_defineMaxLength and m_defineScale. Some results depend on the
 * connection: maxLocatorLength for the LOB-like types, getAllowMaxFloat and
 * getNumberPrecisionScaleOption for NUMBER, and FetchTSWTZasTimestamp for TIMESTAMP WITH TIME
 * ZONE.
 */
package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseColumn;
import com.lansadex.util.UtilTransliterator;

import java.sql.DatabaseMetaData;
import java.sql.Types;

/**
 * Implements underlying Oracle database specific column metadata
 */
public class OracleColumn extends BaseColumn {
    private static String footprint = "$Revision:   3.19.1.2  $";
    /**
     * Set in each case that assigns it, either to the scale just chosen or to 0. The unqualified
     * NUMBER path, INTERVAL DAY TO SECOND and unknown types never assign it here.
     */
    public int m_defineScale;

    /**
     * Byte length chosen per type. It is taken before any national-character halving, so it stays
     * the raw length, and it is never left at 0 (see the end of the constructor).
     */
    public int m_defineMaxLength;

    public OracleColumn(int oci_native_type, String sColName, int defaultLength, int iPrecision, int iDisplaySize,
                        int iScale, int nullable, int charSetId, int charSetForm, OracleImplConnection connection,
                        UtilTransliterator trans) {

        // Runs first so that every field a case below leaves alone keeps its default, and the
        // assignments that follow are not overwritten.
        this.initializeFields();

        OCINativeType = oci_native_type;
        this.isSupportedColumnType = true;
        // Any positive nullable flag maps to columnNullable; 0 or a negative value maps to
        // columnNoNulls.
        this.isNullable = nullable > 0 ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls;
        name = sColName;
        // The label is the column name, because no separate label is passed in.
        label = sColName;
        this.charSetId = charSetId;
        this.charSetForm = charSetForm;
        this.transliterator = trans;
        // This flag is set before the switch, so the LONG and LONG RAW cases can clear it again.
        if (defaultLength == 0) {
            this.isAlwaysNull = true;
        }
        switch (OCINativeType) {

            // CHAR / NCHAR (charSetForm 2 is the national character set)
            case 96: {
                setType(Types.CHAR);
                typeName = (charSetForm == 2) ? "nchar" : "char";
                // Example with defaultLength 20, charSetId 2000 and form 2: m_defineMaxLength
                // stays 20 while precision becomes 10. A length of 1 halves to 0 and is then
                // raised to precision 1.
                this.m_defineMaxLength = defaultLength;
                // charset 2000 in the national character set is double byte, so precision is half the length
                if ((this.charSetId == 2000) && (charSetForm == 2))
                    defaultLength /= 2;
                this.precision = (defaultLength < 1) ? 1 : defaultLength;
                this.displaySize = iDisplaySize;
                this.scale = 0;
                this.isCaseSensitive = true;
                this.isSigned = false;
                this.m_defineScale = scale;
                break;
            }

            // VARCHAR2 / NVARCHAR2
            case 1: {
                setType(Types.VARCHAR);
                typeName = (charSetForm == 2) ? "nvarchar2" : "varchar2";
                // Same rule as CHAR: the stored length is the raw byte count, and the halved value
                // only feeds precision, with a floor of 1.
                this.m_defineMaxLength = defaultLength;
                // charset 2000 in the national character set is double byte, so precision is half the length
                if ((this.charSetId == 2000) && (charSetForm == 2))
                    defaultLength /= 2;
                this.precision = (defaultLength < 1) ? 1 : defaultLength;
                this.displaySize = iDisplaySize;
                this.scale = 0;
                this.isCaseSensitive = true;
                this.isSigned = false;
                this.m_defineScale = scale;
                break;
            }

            // NUMBER / FLOAT
            case 2: {
                this.m_defineMaxLength = 22;
                // The result chooses between reporting a FLOAT as DECIMAL with digits derived from
                // its binary precision, or as DOUBLE with fixed precision 15. Explicit NUMBER(p,s)
                // forces the DECIMAL route further down.
                boolean fDecimalNeeded = connection.getAllowMaxFloat();
                // A non-zero precision with scale -127 is treated as FLOAT. Example: precision 126
                // gives (int)(126 * 0.30103) = 37 digits; displaySize is then 37 + 1 = 38, plus
                // 127 for the negative scale, which gives 165.
                if ((iPrecision != 0) && (iScale == -127)) {
                    typeName = "float";
                    if (fDecimalNeeded) {
                        // binary precision converted to decimal digits (log10(2))
                        this.precision = (int) (iPrecision * 0.30103);
                        this.scale = -127;
                    } else {
                        this.precision = 15;
                        this.scale = 0;
                    }
                } else if ((iPrecision == 0) && ((iScale == -127) || (iScale == 0))) {
                    // NUMBER without declared precision
                    typeName = "number";
                    setType(Types.DECIMAL);
                    this.displaySize = 40;
                    // Option 1 reports the widest form, precision 38 and scale 127. Any other
                    // option reports 0 and 0. The break below skips the shared display-size block,
                    // so displaySize stays 40 and m_defineScale is not set on this path.
                    if (connection.getNumberPrecisionScaleOption() == 1) {
                        this.precision = 38;
                        this.scale = 127;
                    } else {
                        this.precision = 0;
                        this.scale = 0;
                    }
                    break;
                } else {
                    // This path also covers precision 0 with any scale other than 0 or -127. That
                    // gives precision 0 and so display size 22 in the block below.
                    typeName = "number";
                    this.precision = iPrecision;
                    this.scale = iScale;
                    fDecimalNeeded = true;
                }
                // The display size is the digit count plus one. One more is added for a decimal
                // point when scale > 0, and the magnitude is added when scale < 0. Examples:
                // NUMBER(10,2) gives 11 + 1 = 12; NUMBER(5,-2) gives 6 + 2 = 8.
                if (fDecimalNeeded) {
                    setType(Types.DECIMAL);
                    if (this.precision == 0) {
                        this.displaySize = 22;
                    }
                    else {
                        this.displaySize = (this.precision + 1);
                    }
                    if (this.scale > 0) {
                        this.displaySize = (this.displaySize + 1);
                    }
                    if (this.scale < 0) {
                        this.displaySize = this.displaySize - this.scale; //add room for positive exponent
                    }
                } else {
                    setType(Types.DOUBLE);
                    this.displaySize = 25;
                }
                this.m_defineScale = 0;
                break;
            }

            // DATE
            case 12: {
                this.m_defineMaxLength = 7;
                // DATE is reported as TIMESTAMP rather than Types.DATE, with 19 characters
                // covering both the date and the time of day.
                setType(Types.TIMESTAMP);
                typeName = "date";
                this.precision = 19;
                this.scale = 0;
                this.displaySize = 19;  // yyyy-mm-dd hh:mm:ss
                this.isSigned = false;
                this.m_defineScale = 0;
                break;
            }

            // LONG RAW
            case 24: {
                this.m_defineMaxLength = Integer.MAX_VALUE;
                setType(Types.LONGVARBINARY);
                typeName = "long raw";

                this.precision = Integer.MAX_VALUE;
                this.displaySize = Integer.MAX_VALUE;
                this.scale = 0;

                this.isSigned = false;
                this.isSearchable = DatabaseMetaData.typePredChar;
                // Clears the flag set when defaultLength was 0, so this type is never reported as
                // always null.
                this.isAlwaysNull = false;
                this.m_defineScale = scale;
                break;
            }

            // LONG
            case 8: {
                this.m_defineMaxLength = Integer.MAX_VALUE;
                setType(Types.LONGVARCHAR);
                typeName = "long";

                this.precision = Integer.MAX_VALUE;
                this.displaySize = Integer.MAX_VALUE;
                this.scale = 0;

                this.isCaseSensitive = true;
                this.isSigned = false;
                this.isSearchable = DatabaseMetaData.typePredChar;
                // Clears the flag set when defaultLength was 0, as for LONG RAW.
                this.isAlwaysNull = false;
                this.m_defineScale = scale;
                break;
            }

            // ROWID
            case 11:
            // Both type codes share this case. Nullability is forced to columnNoNulls whatever
            // flag was passed, and the column is marked not writable.
            case 104: {
                this.m_defineMaxLength = 18;
                setType(Types.VARCHAR);
                typeName = "rowid";
                this.isNullable = DatabaseMetaData.columnNoNulls;

                this.precision = 18;
                this.displaySize = 18;
                this.scale = 0;

                this.isSigned = false;
                this.isWritable = false;
                this.isCaseSensitive = true;
                this.m_defineScale = scale;
                break;
            }

            // BLOB
            case 113: {
                // The locator length comes from the connection rather than from the described
                // length.
                this.m_defineMaxLength = connection.maxLocatorLength;
                setType(Types.BLOB);
                typeName = "blob";

                this.precision = Integer.MAX_VALUE;
                this.displaySize = Integer.MAX_VALUE;
                this.scale = 0;

                this.isSigned = false;
                this.isSearchable = DatabaseMetaData.typePredChar;
                this.m_defineScale = scale;
                break;
            }

            // CLOB / NCLOB
            case 112: {
                this.m_defineMaxLength = connection.maxLocatorLength;
                setType(Types.CLOB);
                typeName = (charSetForm == 2) ? "nclob" : "clob";

                this.precision = Integer.MAX_VALUE;
                this.displaySize = Integer.MAX_VALUE;
                this.scale = 0;

                this.isCaseSensitive = true;
                this.isSigned = false;
                this.isSearchable = DatabaseMetaData.typePredChar;
                this.m_defineScale = scale;
                break;
            }

            // BFILE
            case 114: {
                this.m_defineMaxLength = connection.maxLocatorLength;
                // Reported as Types.BLOB like a real BLOB. It differs only in its type name and in
                // being marked not writable.
                setType(Types.BLOB);
                typeName = "bfile";

                this.precision = Integer.MAX_VALUE;
                this.displaySize = Integer.MAX_VALUE;
                this.scale = 0;

                this.isSigned = false;
                this.isWritable = false;
                this.isSearchable = DatabaseMetaData.typePredChar;
                this.m_defineScale = scale;
                break;
            }

            // RAW
            case 23: {
                this.m_defineMaxLength = defaultLength;
                setType(Types.VARBINARY);
                typeName = "raw";

                this.precision = defaultLength;
                // The display size is twice the byte length, for example 16 bytes gives 32.
                this.displaySize = this.precision * 2;
                this.scale = 0;

                this.isSigned = false;
                this.m_defineScale = scale;
                break;
            }

            // BINARY FLOAT
            case 100: {

                // Only the type and the fixed length are set here. Precision, scale and display
                // size keep whatever initializeFields left, and m_defineScale copies that scale.
                this.m_defineMaxLength = 4;
                setType(Types.REAL);
                typeName = "binary_float";
                this.m_defineScale = scale;
                break;
            }

            // BINARY DOUBLE
            case 101: {

                this.m_defineMaxLength = 8;
                setType(Types.DOUBLE);
                typeName = "binary_double";
                this.m_defineScale = scale;
                break;
            }

            // XMLTYPE
            case 109:    {
                this.m_defineMaxLength = connection.maxLocatorLength;
                // Reported as Types.CLOB with the locator length, so it uses the same metadata as
                // a CLOB.
                setType(Types.CLOB);
                typeName = "XMLTYPE";

                this.precision = Integer.MAX_VALUE;
                this.displaySize = Integer.MAX_VALUE;
                this.scale = 0;

                this.isCaseSensitive = true;
                this.isSigned = false;
                this.isSearchable = DatabaseMetaData.typePredChar;

                this.m_defineScale = scale;
                // XMLTYPE column is really a CLOB
                break;
            }

            // TIMESTAMP

            case 180: {
                this.m_defineMaxLength = 11;
                setType(Types.TIMESTAMP);
                typeName = "timestamp";
                // 19 characters for the date and time, one for the decimal point when there is a
                // fraction, plus the fraction digits. Scale 6 gives 26; scale 0 gives 19.
                this.precision = 19 + (iScale > 0 ? 1 : 0) + iScale;
                this.scale = iScale;
                this.displaySize = precision;  // yyyy-mm-dd hh:mm:ss.fraction
                this.isSigned = false;
                this.m_defineScale = 0;
                break;
            }

            // TIMESTAMP WITH TIME ZONE
            case 181: {
                // The connection flag decides whether this column is typed as a TIMESTAMP or as
                // text. m_defineMaxLength is 13 on both branches.
                if (connection.FetchTSWTZasTimestamp) {
                    setType(Types.TIMESTAMP);
                    typeName = "timestamp with time zone";
                    this.precision = 19 + (iScale > 0 ? 1 : 0) + iScale;
                    this.scale = iScale;
                    this.displaySize = precision;  // yyyy-mm-dd hh:mm:ss.fraction
                    this.isSigned = false;
                } else {
                    setType(Types.VARCHAR);
                    typeName = "varchar2";
                    // timestamp text plus 7 characters for the time zone
                    this.precision = 19 + (iScale > 0 ? 1 : 0) + iScale + 7;
                    this.displaySize = precision;
                    this.scale = 0;
                    this.isCaseSensitive = true;
                    this.isSigned = false;
                }
                this.m_defineMaxLength = 13;
                this.m_defineScale = 0;
                break;
            }

            // TIMESTAMP WITH LOCAL TIME ZONE
            case 231: {
                this.m_defineMaxLength = 11;
                setType(Types.TIMESTAMP);
                typeName = "timestamp with local time zone";
                this.precision = 19 + (iScale > 0 ? 1 : 0) + iScale;
                this.scale = iScale;
                this.displaySize = precision;  // yyyy-mm-dd hh:mm:ss.fraction
                this.isSigned = false;
                this.m_defineScale = 0;
                break;
            }

            // INTERVAL DAY TO SECOND

            case 183: {
                // Only the type and name are set here. m_defineMaxLength is not assigned, so the
                // check at the end of the constructor makes it 1.
                setType(Types.DECIMAL);
                typeName = "interval day to second";
                break;

            }

            // UROWID
            case 208: {

                setType(Types.VARCHAR);
                typeName = "urowid";

                // Length, precision and display size all take the described length unchanged.
                this.m_defineMaxLength = defaultLength;
                this.precision = defaultLength;
                this.displaySize = defaultLength;

                this.scale = 0;
                this.isSigned = false;
                this.isWritable = false;
                this.isCaseSensitive = true;
                this.m_defineScale = scale;
                break;
            }

            // undefined data type
            default: {
                // Only the type name is set. The SQL type and sizes keep their defaults from
                // initializeFields.
                typeName = "unknown";
                break;
            }
        }

        // Covers CHAR, VARCHAR2, RAW and UROWID described with length 0, as well as the cases that
        // never assign this value, so the stored length is always at least 1.
        if (this.m_defineMaxLength == 0) {
            this.m_defineMaxLength = 1;
        }
    }

    // Data type (OCI specific)
    public int OCINativeType;

    // Oracle character set Id
    public int charSetId;
    /**
     * The value 2 selects the national-character type names (nchar, nvarchar2, nclob) and,
     * together with charSetId 2000, the halved precision.
     */
    public int charSetForm;
    public int len;
    public int indicator;

    /**
     * Set when the described length is 0. Only LONG and LONG RAW clear it again.
     */
    public boolean isAlwaysNull;
    /**
     * Stored as passed in; this class does not use it further.
     */
    public UtilTransliterator transliterator;

    public byte[] data;

    /**
     * The constructor sets this to true for every native type, the unknown ones included.
     */
    public boolean isSupportedColumnType;
}
