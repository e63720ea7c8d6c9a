package com.tellerel.wolterskluwer_lib.constants;

/**
 * Interface for provider class to implement overriding methods
 */
public interface IAppProperties {
    /***
     * Return the Preference name unique for application
     */
    String getPrefsName();
    /***
     * Return the application Id constant unique for application
     */
    int getAppId();
    /***
     * Return the login request message format of application
     */
    String getLoginFormattingMessage();
    /***
     * Return the Encrypted message required for header Authentication
     */
    String getEncryptedHeader();
    /***
     * Return the application user name for Authentication
     */
    String getUserName();
    /***
     * Return the application user password for Authentication
     */
    String getPassWord();
    /***
     * Return the application product name
     */
    String getProductName();
    /***
     * Return the registered email address
     */
    String getEmailAddress();
    /***
     * Return the Production server url endPoint
     */
    String getServerUrl();
    /***
     * Return this current application database version
     */
    int getDatabaseVersion();
    /**
     *  Returns the Authentication server url
     */
    String getAuthUrl();

}
