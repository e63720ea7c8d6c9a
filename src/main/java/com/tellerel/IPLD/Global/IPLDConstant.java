/*
 * Supplies the IPLD product's fixed settings to the shared library through the IAppProperties
 * contract. App id, preference file name, product name, contact address, credentials and database
 * version come straight from constants. The two endpoint getters let a JVM system property replace
 * the built-in URL. The login and header getters hand back format templates that callers fill in.
 */
package com.tellerel.IPLD.Global;

import com.tellerel.wolterskluwer_lib.constants.IAppProperties;

public class IPLDConstant implements IAppProperties {

    public final static int APP_ID = 8000;
    public final static String PREFS_NAME = "IPLDPreference";

    private final static String AUTH_URL = "https://auth.example/rlmobileauth/ICUsersAuthWService.svc";
    public final static String SERVER_PROD_URL = "https://service.example/resources/server/service/";
    /**
     * SOAP request template whose {0} and {1} placeholders sit in the user id and password
     * elements; the text is returned unfilled, so substitution is the caller's job.
     */
    private final static String LOGIN_MESSAGE = "<s:Envelope xmlns:s=\"http://schemas"
            + ".xmlsoap.org/soap/envelope/\"><s:Body><AuthenticateIcUser xmlns=\"http://wk.lbo-cpg.core.auth"
            + ".ws/cwd/2011/07\"><user xmlns:a=\"http://schemas.datacontract.org/2004/07/AuthWService"
            + ".BLEntities\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:ws_code i:nil=\"true\" /><a"
            + ":ws_sub_types xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\"><b:string>IPLD</b:string></a:ws_sub_types><a:ws_us_daList><a:ws_auth_sub><a:ws_daid>WKUS_TAL_17068</a:ws_daid><a:ws_expdate>2012</a:ws_expdate><a:ws_sub_type>IPLD</a:ws_sub_type></a:ws_auth_sub><a:ws_auth_sub><a:ws_daid>WKUS_TAL_17069</a:ws_daid><a:ws_expdate>2012</a:ws_expdate><a:ws_sub_type>IPLD</a:ws_sub_type></a:ws_auth_sub></a:ws_us_daList><a:ws_us_email i:nil=\"true\" /><a:ws_us_id>{0}</a:ws_us_id><a:ws_us_pwd>{1}</a:ws_us_pwd><a:ws_us_token i:nil=\"true\" /></user></AuthenticateIcUser></s:Body></s:Envelope>";
    /**
     * Template with a single {0} slot after a fixed prefix, returned unfilled by
     * getEncryptedHeader.
     */
    private final static String ENCRYPTED_HEADER = "FEA3{0}";
    private final static String USER_NAME = "YOUR_USER_NAME";
    private final static String USER_PASSWORD = "YOUR_PASSWORD";
    private static final int DATABASE_VERSION = 2;
    private static final String PRODUCT_NAME = "IPLD";
    private static final String EMAIL = "contact@mail.example";

    @Override public String getAuthUrl() {
        // Setting the ipld.authUrl system property overrides AUTH_URL; when the property is
        // absent, the constant is returned.
        return System.getProperty("ipld.authUrl", AUTH_URL);
    }

    @Override public String getPrefsName() {
        return PREFS_NAME;
    }

    @Override public int getAppId() {
        return APP_ID;
    }

    @Override public String getLoginFormattingMessage() {
        return LOGIN_MESSAGE;
    }

    @Override public String getEncryptedHeader() {
        return ENCRYPTED_HEADER;
    }

    @Override public String getUserName() {
        return USER_NAME;
    }

    @Override public String getPassWord() {
        return USER_PASSWORD;
    }

    @Override public String getProductName() {
        return PRODUCT_NAME;
    }

    @Override public String getEmailAddress() {
        return EMAIL;
    }

    @Override public String getServerUrl() {
        // Follows the same override rule as getAuthUrl, keyed on ipld.serverUrl with
        // SERVER_PROD_URL as the fallback.
        return System.getProperty("ipld.serverUrl", SERVER_PROD_URL);
    }

    @Override public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
