/*
 * Fetches the content hierarchy from the server as XML over an HTTP POST and turns it into a flat
 * list of ContentHierarchy topics. fetchData sends the request through ServerUtils and hands the
 * stream to parseRSS. parseRSS walks every outline element, keeps the leaf topics found under
 * Grouping or Popular outlines, and saves any apiversion attribute it sees to shared preferences.
 * fetchApi makes a similar request and returns only the first apiversion, without storing it.
 * Failures are printed, not thrown, so callers get an empty or partial list, or a null version.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.modelclass.ContentHierarchy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.NodeList;

public class Hierarchy {
	private String apiVersion;
	private Context context;

	/**
	 * Built once when the class loads, so AppProperties must already hold the server URL before
	 * Hierarchy is first used.
	 */
	private static final String HIERARCHY_URL = AppProperties.getInstance().getServerUrl()
			+ "hierarchy";

	public Hierarchy(Context context) {
		this.context = context;
	}

	/**
	 * Any failure, including a null entity or a parse error, is caught here and the list gathered
	 * so far is returned. Often that is an empty list, never null.
	 */
	public List<ContentHierarchy> fetchData() throws MalformedURLException,
            IOException {
		List<ContentHierarchy> category = new ArrayList<ContentHierarchy>();
		try {
			HttpPost httpPost = new HttpPost(HIERARCHY_URL);
			StringEntity se = null;
			try {
				se = new StringEntity("appID="
						+ AppProperties.getInstance().getAppId()
						+ "&platform=Android&enableAllTopics=true");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            // If the StringEntity constructor threw above, se is null here, and the outer catch
            // turns the resulting exception into an empty result.
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
            se.setContentEncoding(HTTP.UTF_8);
			httpPost.setEntity(se);
			InputStream inputStream;
			try {
				inputStream = ServerUtils.executeWithLogging(httpPost);
				category = parseRSS(inputStream);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return category;
	}

	/**
	 * Parses the whole stream into a DOM before walking it. Parse errors propagate to the caller.
	 */
	public List<ContentHierarchy> parseRSS(InputStream is) throws Exception {
		String content_type, name;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Refusing DOCTYPE declarations stops inline entity definitions in the server XML.
			// Parsers that lack the feature just continue without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		List<ContentHierarchy> topicList = new ArrayList<ContentHierarchy>();

		org.w3c.dom.Document doc = builder.parse(is);
		org.w3c.dom.NodeList nodes;
		try {
			nodes = doc.getElementsByTagName("outline");
		} catch (Exception ex) {
			ex.printStackTrace();
			return topicList;
		}
		try {

			topicList = new ArrayList<ContentHierarchy>();
		} catch (Exception e1) {

			e1.printStackTrace();

		}
		// getElementsByTagName returns every outline at any depth, in document order, so nested
		// outlines are visited here as well as by the inner loop.
		for (int i = 0; i < nodes.getLength(); i++) {
			try {
				org.w3c.dom.Element element = (org.w3c.dom.Element) nodes
						.item(i);

				String outlineType = emptyIfNull(element.getAttribute("type"));
				// Each outline carrying a non-empty apiversion overwrites the stored value, so the
				// last one in document order wins.
				apiVersion = emptyIfNull(element.getAttribute("apiversion"));
				if (!TextUtils.isEmpty(apiVersion)) {
					apiVersionInsert(apiVersion);

				}

				if (outlineType.equalsIgnoreCase("Grouping")
						|| outlineType.equalsIgnoreCase("Popular")) {
					// The inner list holds all descendants too. A leaf inside a Grouping that is
					// nested in another Grouping is therefore added once for each enclosing group.
					org.w3c.dom.NodeList categoryNodes = element
							.getElementsByTagName("outline");
					String categoryName = "";
					for (int x = 0; x < categoryNodes.getLength(); x++) {
						try {
							ContentHierarchy contentHierarchy = new ContentHierarchy();
							org.w3c.dom.Element elementCategory = (org.w3c.dom.Element) categoryNodes
									.item(x);
							// XML attribute names are case-sensitive, so "type" (used for grouping
							// checks) and "Type" (stored as topicType) are separate attributes.
							content_type = emptyIfNull(elementCategory
									.getAttribute("type"));
							name = emptyIfNull(elementCategory.getAttribute("name"))
									.trim();

							String out_id = emptyIfNull(elementCategory
									.getAttribute("TopicID"));
							String old_out_id = emptyIfNull(elementCategory
									.getAttribute("oldTopicID"));
							String topic_name = emptyIfNull(elementCategory
									.getAttribute("TopicName"));
							String defaultFlag = emptyIfNull(elementCategory
									.getAttribute("FrontPageDefault"));

							String userFriendlyName = emptyIfNull(elementCategory
									.getAttribute("UserFriendlyName"));

							String topicType = emptyIfNull(elementCategory
									.getAttribute("Type"));
							if (!categoryName.equalsIgnoreCase("Popular")
									&& content_type
											.equalsIgnoreCase("Grouping"))
								categoryName = name;

							contentHierarchy.topicID = out_id;
							contentHierarchy.oldTopicID = old_out_id;
							contentHierarchy.topicName = topic_name;
							contentHierarchy.topicType = topicType;
							contentHierarchy.userFriendlyName = userFriendlyName;

							// Only the text "true", in any letter case, sets the flag; a missing
							// or any other value leaves it false.
							if (defaultFlag.equalsIgnoreCase("true")) {
								contentHierarchy.frontPageDefault = true;
							} else {
								contentHierarchy.frontPageDefault = false;
							}
							// Grouping and Popular outlines are only containers, so only other
							// types become topics.
							if (!content_type.equalsIgnoreCase("Popular")
									&& !content_type
											.equalsIgnoreCase("Grouping")) {
								topicList.add(contentHierarchy);
							}
						} catch (Exception e) {

							e.printStackTrace();
							// skip the remaining children of this group
							break;
						}

					}
				}

			} catch (Exception e) {
				// An error on one top-level outline stops the whole walk and returns the topics
				// collected before it.
				e.printStackTrace();
				return topicList;
			}
		}
		return topicList;

	}

	/**
	 * Posts without enableAllTopics and returns the first non-empty apiversion in document order.
	 * It returns null if there is none or if anything fails.
	 */
	public String fetchApi() {
		String api = null;
		HttpPost httpPost = new HttpPost(HIERARCHY_URL);

		StringEntity se = null;
		try {
			se = new StringEntity("appID="
					+ AppProperties.getInstance().getAppId() + "&platform=Android");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
                "application/json"));
        se.setContentEncoding(HTTP.UTF_8);
		httpPost.setEntity(se);
		InputStream inputStream;
		try {
			inputStream = ServerUtils.executeWithLogging(httpPost);

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}

			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document doc = builder.parse(inputStream);

			try {
				NodeList nodes = doc.getElementsByTagName("outline");
				for (int i = 0; i < nodes.getLength(); i++) {
					org.w3c.dom.Element element = (org.w3c.dom.Element) nodes
							.item(i);

					String currentApi = emptyIfNull(element.getAttribute("apiversion"));
					if (!TextUtils.isEmpty(currentApi)) {
						api = currentApi;
						break;

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return api;

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return api;

	}

	/**
	 * commit writes synchronously, so the value is on disk before parsing moves on.
	 */
	private void apiVersionInsert(String api) {

		SharedPreferences session = context.getSharedPreferences(AppProperties
				.getInstance().getPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.putString("apiVersion", api);
		editor.commit();
	}

	/**
	 * Keeps the comparisons above from failing when an attribute read yields null.
	 */
	private String emptyIfNull(String str) {
		String rtnStr = "";
		if (str != null)
			rtnStr = str;
		return rtnStr;
	}

}
