/*
 * Holds one process-wide IAppProperties provider in a static field and exposes it behind a lazily
 * created singleton whose getters all forward to that provider. setInitAppProperties must run
 * before getInstance, which throws otherwise. The singleton itself stores nothing, so replacing
 * the provider later changes what every existing reference returns. The class also keeps the names
 * of the outline element and its attributes.
 */
package com.tellerel.wolterskluwer_lib.constants;

/**
 * Returns all the application specific properties for SingleTone implementation.
 */
public class AppProperties implements IAppProperties {

    private static IAppProperties appProperties = null;

    /**
     * The JVM initialises the nested holder only on first access, so the instance is created once,
     * at the first getInstance call that passes the null check.
     */
    private static class Holder {
        public static AppProperties instance = new AppProperties();
    }

    /**
     * Set the inherited implemented IAppProperties class in this method. Generally this done in AplicationClass
     * onCreate()
     * @param iAppProperties
     */
    public static void setInitAppProperties(IAppProperties iAppProperties) {
        // The last call wins; passing null makes later getInstance calls throw again.
        appProperties = iAppProperties;
    }

    /**
     * Get the AppProperties single instance.
     */
    public static AppProperties getInstance() {
        if (appProperties == null) {
            throw new IllegalArgumentException("appProperties was not set");
        }

        return Holder.instance;
    }

    @Override public String getPrefsName() {
        return appProperties.getPrefsName();
    }

    @Override public int getAppId() {
        return appProperties.getAppId();
    }

    @Override public String getLoginFormattingMessage() {
        return appProperties.getLoginFormattingMessage();
    }

    @Override public String getEncryptedHeader() {
        return appProperties.getEncryptedHeader();
    }

    @Override public String getUserName() {
        return appProperties.getUserName();
    }

    @Override public String getPassWord() {
        return appProperties.getPassWord();
    }

    @Override public String getProductName() {
        return appProperties.getProductName();
    }

    @Override public String getEmailAddress() {
        return appProperties.getEmailAddress();
    }

    @Override public String getServerUrl() {
        return appProperties.getServerUrl();
    }

    @Override public int getDatabaseVersion() {
        return appProperties.getDatabaseVersion();
    }

    @Override public String getAuthUrl() {
        return appProperties.getAuthUrl();
    }

    public static final String ATTRIB_OUTLINE_API_VERSION = "apiversion";
    public static final String ATTRIB_OUTLINE_ID = "TopicID";
    public static final String ATTRIB_OUTLINE_OLD_ID = "oldTopicID";
    public static final String ATTRIB_OUTLINE_TYPE = "type";
    public static final String ATTRIB_OUTLINE_NAME = "name";
    public static final String ATTRIB_OUTLINE_FRONTPAGE_DEFAULT = "FrontPageDefault";
    /**
     * Differs from ATTRIB_OUTLINE_TYPE only by its capital letter, so the two names must not be
     * swapped.
     */
    public static final String ATTRIB_OUTLINE_TOPIC_TYPE = "Type";
    public static final String ATTRIB_OUTLINE_USERFRIENDLY_NAME = "UserFriendlyName";
    public static final String ATTRIB_OUTLINE_TOPICNAME = "TopicName";
    public static final String ELEMENT_OUTLINE = "outline";



}
