/*
 * Looks up a topic ID from some object and a topic name.
 */
package com.tellerel.wolterskluwer_lib.utils;

public interface IDataBaseUtils {

	String getTopicID(Object object, String topicName);
}
