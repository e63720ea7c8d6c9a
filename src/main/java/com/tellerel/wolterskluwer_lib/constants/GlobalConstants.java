/*
 * Integer codes grouped by use: list origins, popular topic range, dialog ids and authentication
 * outcomes. Values repeat across groups, so compare a code only against its own group.
 */
package com.tellerel.wolterskluwer_lib.constants;

public class GlobalConstants {

    public static final int FROM_FAVORITE = 0;
    public static final int FROM_NOTES = 1;

    public static final int POPULAR_MIN_TOPIC= 3001;
    /**
     * Boxed Integer, unlike POPULAR_MIN_TOPIC; the range 3001 to 3003 covers three topic ids.
     */
    public static final Integer POPULAR_MAX_TOPIC = 3003;

    public static final int NO_NETWORK_DIALOG = 1;
    public static final int NONE_ABOVE = 2;
    public static final int AUTHEN_USER_DIALOG = 4;


    /**
     * Authentication status constants
     */
    public static final int AUTHENTICATION_FAIL = 22;
    public static final int DOCUMENT_ASSEMBLY_FAIL = 23;
    public static final int ON_MORE_AUTHENTICATION = 24;
    public static final int AUTH_SUCCESS = 25;
    public static final int NETWORK_ERROR = 26;
    public static final int INVALID_USERNAME = 27;
    public static final int INVALID_PASSWORD = 28;
    public static final int UNKNOWN_ERROR = 16;
    public static final int ACTIVE_SUBSCRIPTION = 17;
    public static final int DOUMENT_ASSEMBLY = 18;
    public static final int SUBSCRIPTION_FAIL = 19;
    public static final int USER_ASSEMBLY = 20;
    public static final int GENERAL_AUTHENTICATION = 21;
    public static final int PDF_DIALOG = 29;
    /**
     * Breaks the run of 16 to 29 used by the other status codes.
     */
    public static final int INCORRECT_DATE_AUTHENTICATION = 40;

}
