/*
 * Turns server replies into app values. getAuthorizeCode walks a login XML reply with a pull
 * parser and maps the text of the first recognised ws_ret_code element to an AuthResponse. The two
 * JSON methods read the rows under articles.values into StoryModel objects. The string constants
 * are the codes the XML method compares against, and each AuthResponse carries its own number,
 * which callers read through getNum. Each parse method catches its own exceptions, so callers get
 * UNKNOWN_ERROR or a possibly partial list rather than an exception.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.text.TextUtils;

import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParserUtils {
	public static final String GENERAL_AUTHENTICATION_ERROR_CODE = "60000";
	public static final String INVALID_USERNAME_ERROR_CODE = "60001";
	public static final String INVALID_PASSWORD_ERROR_CODE = "60004";
	public static final String ACTIVE_SUBSCRIPTION_ERROR_CODE = "60007";
	public static final String AUTHENTICATION_FAIL_ERROR_CODE = "60017";
	public static final String DOCUMENT_ASSEMBLY_FAIL_ERROR_CODE = "60021";
	public static final String DOUMENT_ASSEMBLY_ERROR_CODE = "60025";
	public static final String SUBSCRIPTION_FAIL_ERROR_CODE = "60026";
	public static final String USER_ASSEMBLY_ERROR_CODE = "60027";
	public static final String ON_MORE_AUTHENTICATION_ERROR_CODE = "60114";
	public static final String INCORRECT_DATE_AUTHENTICATION_ERROR_CODE = "3006";
	public static final String AUTH_SUCCESS_ERROR_CODE = "0";
	
	/**
	 * Numbers are set per constant and do not follow declaration order, so only getNum, not
	 * ordinal(), gives the value callers expect; for example INVALID_USERNAME is declared fourth
	 * but returns 27.
	 */
	enum AuthResponse{
		NO_NETWORK_DIALOG(1), 
		AUTH_SUCCESS(25), 
		NETWORK_ERROR(26),
		INVALID_USERNAME(27), 
		INVALID_PASSWORD(28),
		NONE_ABOVE(2),
		UNKNOWN_ERROR(16),
		ACTIVE_SUBSCRIPTION(17),
		DOUMENT_ASSEMBLY(18),
		SUBSCRIPTION_FAIL(19),
		USER_ASSEMBLY(20),
		GENERAL_AUTHENTICATION(21),
		AUTHENTICATION_FAIL(22),
		DOCUMENT_ASSEMBLY_FAIL(23),
		ON_MORE_AUTHENTICATION(24),
		INCORRECT_DATE_AUTHENTICATION(40);
		
		private final int num;
		
		private AuthResponse(int num) {
			this.num = num;
		}

		/**
		 * Gets the number associated with this response.
		 */
		int getNum() {
			return num;
		}
	};

	
	
	
	/**
	 * Authentication
	 * **/
	
	public static AuthResponse getAuthorizeCode(String xml){
		// A null or empty reply gives NETWORK_ERROR. Otherwise the first ws_ret_code element whose
		// text equals a known code decides the result, and anything else (no such element, an
		// unknown code or a parse failure) ends in UNKNOWN_ERROR. Example: a reply holding
		// <ws_ret_code>60001</ws_ret_code> returns INVALID_USERNAME, whose getNum is 27.
		String value = null;
		try{
			if( TextUtils.isEmpty(xml)){
				return AuthResponse.NETWORK_ERROR;
			}
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName gives the local name, so a prefixed
			// ws_ret_code tag still matches.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader (  xml ) );
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				 if(eventType == XmlPullParser.START_TAG) {
					 if(xpp.getName().compareTo("ws_ret_code")==0)
					 {
						// Only the event right after the start tag is read, and the text must
						// equal a code exactly, so surrounding whitespace or a child element
						// leaves this element unmatched and scanning goes on.
						int eventtype1 = xpp.next();
						if(eventtype1 == XmlPullParser.TEXT)
						{
							value =xpp.getText();
							if(value.compareTo(AUTH_SUCCESS_ERROR_CODE)==0){
								return AuthResponse.AUTH_SUCCESS;
							}
							else if(value.compareTo(GENERAL_AUTHENTICATION_ERROR_CODE)==0){
								return AuthResponse.GENERAL_AUTHENTICATION;
							}
							else if(value.compareTo(INVALID_USERNAME_ERROR_CODE)==0){
								return AuthResponse.INVALID_USERNAME;
							}
							else if(value.compareTo(INVALID_PASSWORD_ERROR_CODE)==0){
								return AuthResponse.INVALID_PASSWORD;
							}
							else if(value.compareTo(ACTIVE_SUBSCRIPTION_ERROR_CODE)==0){
								return AuthResponse.ACTIVE_SUBSCRIPTION;
							}
							else if(value.compareTo(AUTHENTICATION_FAIL_ERROR_CODE)==0){
								return AuthResponse.AUTHENTICATION_FAIL;
							}
							else if(value.compareTo(DOCUMENT_ASSEMBLY_FAIL_ERROR_CODE)==0){
								return AuthResponse.DOCUMENT_ASSEMBLY_FAIL;
							}
							else if(value.compareTo(DOUMENT_ASSEMBLY_ERROR_CODE)==0){
								return AuthResponse.DOUMENT_ASSEMBLY;
							}
							else if(value.compareTo(SUBSCRIPTION_FAIL_ERROR_CODE)==0){
								return AuthResponse.SUBSCRIPTION_FAIL;
							}
							else if(value.compareTo(USER_ASSEMBLY_ERROR_CODE)==0){
								return AuthResponse.USER_ASSEMBLY;
							}
							else if(value.compareTo(ON_MORE_AUTHENTICATION_ERROR_CODE)==0){
								return AuthResponse.ON_MORE_AUTHENTICATION;
							}
							else if(value.compareTo(INCORRECT_DATE_AUTHENTICATION_ERROR_CODE)==0){
								return AuthResponse.INCORRECT_DATE_AUTHENTICATION;
							}	
						}
					 }
				 }
				 // Reached after any other tag or an unknown code, so a later ws_ret_code element
				 // can still decide the result.
				 eventType = xpp.next();
			}
		}
		catch(Exception e)
		{
			e.getMessage();
		}
		return AuthResponse.UNKNOWN_ERROR;
	}
	
	/**
	 * Expects {"articles":{"values":[[id, title, description, date, topicID], ...]}}; description
	 * sits at index 2 and date at 3, while the StoryModel constructor takes date before
	 * description. A null or empty string gives an empty list, and a failure on some row keeps the
	 * rows already added, so two good rows followed by a malformed third return two models.
	 */
	public static List<StoryModel> getListFromJson(String JSON_data){
		
		List<StoryModel> resultSet = new ArrayList<StoryModel>();
		StoryModel sm;
		
		if(JSON_data == null || JSON_data.compareTo("")==0 )
			return resultSet;
		
		String ID;
		String title;
		String date;
		String description;
		String topicID;
		
		try{
			JSONObject root = new JSONObject(JSON_data);
			
			JSONObject articles = root.getJSONObject("articles");
			
			JSONArray values = articles.getJSONArray("values");
			
			for(int i=0; i<values.length(); i++){
				
				JSONArray row = values.getJSONArray(i);
				
				ID = row.getString(0);
				title = row.getString(1);
				description = row.getString(2);
				date = row.getString(3);
				topicID = row.getString(4);
			
				// Operation is fixed at 0 and keywords at null here; every model also gets the row
				// count, so a reply of three rows gives each model the value 3.
				sm = new StoryModel(ID, title, date, description, topicID, 0,
						0L, "",values.length(),"",null);
				
				resultSet.add(sm);
				}
		
		}catch(Exception e){
			e.getMessage();
		}
		
		return resultSet;
	}
	
	/**
	 * Same row layout as getListFromJson, but the root must also hold a keywords array, which is
	 * read before any row, so a reply without it yields an empty list. The caller's operation
	 * value goes into every model.
	 */
	public static List<StoryModel> getListForStoriesJson(String JSON_data, int operation){
		
		List<StoryModel> resultSet = new ArrayList<StoryModel>();
		
		if(JSON_data == null || JSON_data.compareTo("")==0 )
			return resultSet;
		
		StoryModel sm = new StoryModel();
		
		String ID,title,date,description,topicID;
		
		try{
			JSONObject root = new JSONObject(JSON_data);
			
			JSONObject articles = root.getJSONObject("articles");
			
			JSONArray keywords = root.getJSONArray("keywords");
			
			String searchKey;
			ArrayList<String> searchKeyWord = new ArrayList<String>();
			
			for(int i=0; i< keywords.length(); i++){
				searchKey = keywords.getString(i);
				searchKeyWord.add(searchKey);
			}
			
			JSONArray values = articles.getJSONArray("values");
			
			for(int i=0; i<values.length(); i++){
				
			    JSONArray row = values.getJSONArray(i);
				
				ID = row.getString(0);
				title = row.getString(1);
				description = row.getString(2);
				date = row.getString(3);
				topicID = row.getString(4);
				
				// The same keyword list object is handed to every model from this reply.
				sm = new StoryModel(ID, title, date, description, topicID, operation,
						0L, "",values.length(),"",searchKeyWord);
				
				resultSet.add(sm);
				}
		
		}catch(Exception e){
			e.getMessage();
		}
		
		return resultSet;
	}
	
}
