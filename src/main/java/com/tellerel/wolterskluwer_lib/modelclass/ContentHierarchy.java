/*
 * Plain mutable holder for one topic's name, IDs, type, API version and display name, with
 * frontPageDefault starting false.
 */
package com.tellerel.wolterskluwer_lib.modelclass;

public class ContentHierarchy {
    public String topicName;
    public String topicID;
    public String topicType;
    public String oldTopicID;
    public String apiVersion;
    public String userFriendlyName;
    public boolean frontPageDefault = false;
}
