package com.lansadex.jdbc.base;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class handles getting the correct locale messages.  It returns
 * the messages from the impl locale file if it exists and if it has
 * the message requested, otherwise it looks in the Base locale file
 * for the message.
 */
public final class BaseMessages {
private static final String footprint = "$Revision:   3.5.3.0  $";


    private String driverName;
    private BaseLocalMessages implLocalMessages;  //impl specific messages
    //static variable so that it only needs to be instantiated once for the base 
    private static BaseLocalMessages baseLocalMessages;

    static {
        // The base bundle is loaded once, when the class is loaded, and every instance shares it.
        // If the bundle is missing, class initialization fails with ExceptionInInitializerError
        // rather than an SQLException.
        ResourceBundle baseLocalResourceBundle = ResourceBundle.getBundle("com.lansadex.jdbc.base.BaseLocal");
        baseLocalMessages = new BaseLocalMessages();
        baseLocalMessages.setResourceBundle(baseLocalResourceBundle);
    }

    /**
     * @param implName the name of the impl to load
     * @exception SQLException
     */
    public BaseMessages(String implName) throws SQLException {
        driverName = implName;
        loadImplLocalMessages();

    }

    private void loadImplLocalMessages ()throws SQLException {
        // For driverName "Informix" this is "com.lansadex.jdbc.informix.InformixLocal", and the
        // class loaded below is "com.lansadex.jdbc.informix.InformixLocalMessages".
        String localePath =  "com.lansadex.jdbc." + 
                             driverName.toLowerCase() +"." + 
                             driverName+"Local";
        try {
            ResourceBundle rb =  ResourceBundle.getBundle(localePath);
            // The class must extend BaseLocalMessages and have a public no-arg constructor. A
            // missing bundle, missing class or failed cast each ends up as the SQLException below.
            implLocalMessages = (BaseLocalMessages)Class.forName(localePath+"Messages").newInstance();
            implLocalMessages.setResourceBundle(rb);
        } catch (Exception e ) {
            // Only the message text of the underlying exception is carried into the SQLException.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Gets the implementation specific messages
     * @return the type-specific messages, or null if not found
     */
    final public BaseLocalMessages getImplLocalMessages() {
        return implLocalMessages;
    }
    /**
     * Returns the Base local messages
     */
    final public BaseLocalMessages getBaseLocalMessages() {
        return baseLocalMessages;
    }


    /**
     * Gets the corresponding string and formats it.
     *
     * @param exceptionCode the message number
     * @param params Objects to insert into the message
     * @param includeNativeErrorCode whether to add the driver name as native source prefix
     * @return The associated String.
     *
     */
    public String getMessage(int exceptionCode, String[] params, boolean includeNativeErrorCode) {
        String exceptionMessage = null;
        
        // Check if the impl class is set
        if (implLocalMessages != null) {
            // The impl file is searched first so a driver can override base text. A missing key is
            // swallowed here so the lookup falls back to the base file.
            try {
                // Get the message from the impl local file
                exceptionMessage = (String) implLocalMessages.getString (
                                            exceptionCode, params);
            } catch (MissingResourceException e) {
            }
        }
        // check if the exceptionMessage is null, then a message was not 
        // found or no impl was set yet so try the base class
        if (exceptionMessage == null) {
            try {
                exceptionMessage = (String)
                            baseLocalMessages.getString
                                (exceptionCode, params);
            } catch (MissingResourceException ex) {
                // This is the last resort when neither file has the code, so getMessage never
                // returns null for an unknown code.
                exceptionMessage = "(Internal Error) Message "
                        + exceptionCode +
                        " not found.";
                // Clearing params makes formatMessage skip MessageFormat, so the fallback text is
                // returned as written.
                params = null;
            }
        }
		return formatMessage(exceptionMessage, params, includeNativeErrorCode);
    }
    
	/**
	 * Provides the prefix for the JDBC Error Messages
	 * [lansadex][Informix JDBC Driver][Informix]...
	 */
	protected String formatMessage(String message, String[] params, boolean includeNativeErrorCode) {
		// For driverName "Informix" with includeNativeErrorCode true, the result is
		// "[lansadex][Informix JDBC Driver][Informix]" followed by the message.
		String msg = "[lansadex][" + driverName + " JDBC Driver]";
		if (includeNativeErrorCode)
			msg += "[" + driverName + "]";
		msg += message;
		if (params != null) {
			// The prefix and message are formatted together, so any braces or single quotes in
			// either are read as MessageFormat syntax. That happens only when params is non-null.
			msg =  MessageFormat.format (msg, params);
		}
		return msg;
	}

}
