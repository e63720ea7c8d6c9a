/*
 * Talks to the content and authentication servers and hands the replies to ParserUtils. Login goes
 * through HttpURLConnection as an XML post to the auth address, with credentials encrypted by
 * AESUtils and a time-stamped ticket header, and its reply becomes an AuthResponse number. Story
 * fetches build form-style bodies, post them to the content address plus an endpoint path through
 * execute, and parse the JSON into StoryModel lists. Topic fetches also add any topic IDs that
 * came back without stories to Home.topicIDList. Both addresses are read from AppProperties once,
 * when the class loads.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.text.TextUtils;
import android.util.Log;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerUtils {
	
	/**
	 * Endpoint paths such as data and pageview are appended with no separator, so the configured
	 * URL must end where the path begins.
	 */
	public static final String STAGING_SERVER_ADDRESS = AppProperties.getInstance().getServerUrl();
	private static final String authServerAddress = AppProperties.getInstance().getAuthUrl();
	private final static String TAG = Tag.getTag(ServerUtils.class);
	
	/**
	 * Returns the whole reply body with each line followed by a newline, or null on any failure,
	 * including a read that takes longer than 4000 ms; getAuthorizeCode treats that null as
	 * NETWORK_ERROR.
	 */
	private static String userLogin(String userName, String password) {
		
		String response = null;
		try {
			URL url = new URL(authServerAddress);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(4000); 
			conn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.addRequestProperty("SOAPAction", "\"http://wk.lbo-cpg.core.auth.ws/cwd/2011/07/IAuthService/AuthenticateIcUser\"");
			conn.addRequestProperty("product", AppProperties.getInstance().getProductName());
			conn.addRequestProperty("loginticket", getLoginHeader());
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.connect();
			OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			
			
			String msgLogin = null;
			// MessageFormat fills the AppProperties login template with the encrypted username as
			// argument 0 and the encrypted password as argument 1.
			msgLogin = MessageFormat.format(AppProperties.getInstance().getLoginFormattingMessage(), AESUtils.encryptString(userName), AESUtils.encryptString(password));
			wr.write(msgLogin);
			wr.flush();
			// The reply is decoded with the platform default charset.
			BufferedReader rd =  new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;

			// Read Server Response
			while((line = rd.readLine()) != null)
			{
			     // Append server response in string
			     sb.append(line + "\n");
			}

			// Append Server Response To Content String 
			response = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return response;
	}

	/**
	 * Builds the ticket from the configured account name, a colon, the password, a colon and the
	 * current GMT time to the minute (yyyyMMddHHmm), so the ticket changes every minute; Locale.US
	 * keeps the digits ASCII on any device. The encrypted text is then placed into the
	 * AppProperties header template.
	 */
	private static String getLoginHeader() {
		String headerString = null;
		Date date=new Date();
	    SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
	    sdFormatter.setTimeZone(TimeZone.getTimeZone("GMT")); 
	    String gmt = sdFormatter.format(date);
		String encryptedHeaderString;
		headerString = AppProperties.getInstance().getUserName() + ":" + AppProperties.getInstance().getPassWord() +":" + gmt;
		encryptedHeaderString = MessageFormat.format(AppProperties.getInstance().getEncryptedHeader(), AESUtils.encryptString(headerString));
		return encryptedHeaderString;
	}
	
	
	/**
	 * Return error code from login
	 */
	public static int getLoginResponseCode(String UName, String password){
		// Flow: raw XML reply, then getAuthorizeCode, then the enum's number; a failed connection
		// gives null, then NETWORK_ERROR, then 26.
		String loginResponse = userLogin(UName, password);
		Log.d(TAG, "Login response: " + loginResponse);
		
		int result = ParserUtils.getAuthorizeCode(loginResponse).getNum();
		return result;
	}

    // POST request to get data from server for given topics.
    public static List<StoryModel> getStoriesForCategories(List<String> CIDList, int itemCount){
        // One request covers all topics, and the topics that returned nothing are then recorded.
        List<StoryModel> result = ParserUtils.getListFromJson(getStoriesForTopics(CIDList, itemCount));
        checkForEmptyCategories(CIDList, result);


        return result;
    }

    // POST request to get data from server for a given topic.
    public static List<StoryModel> getStoriesForCategory(String CID, int itemCount){
        // The single ID is wrapped in a list so the same empty-topic check applies.
        List<StoryModel> result = ParserUtils.getListFromJson(getStoriesForTopic(CID, itemCount));

        ArrayList<String> CIDList = new ArrayList<String>();
        CIDList.add(CID);
        checkForEmptyCategories(CIDList, result);

        return result;
    }

    // Checks server request for stories to identify any topicIDs that returned with no stories.
    private static void checkForEmptyCategories(List<String> CIDList, List<StoryModel> stories) {
        // Works on a copy so the caller's list is untouched. List.remove drops one occurrence per
        // story, so topics [A, B, C] with stories tagged A, A and C leave [B] to be added to
        // Home.topicIDList.
        List<String> emptyCategoryIDList = new ArrayList<String>(CIDList);
        for (StoryModel storyModel : stories) {
            emptyCategoryIDList.remove(storyModel.topicID);
        }
        Home.topicIDList.addAll(emptyCategoryIDList);
    }

    public static List<StoryModel> getStoriesForCategory(String CID){
        return getStoriesForCategory(CID, 15);
    }

    // POST request to get search result
	public static List<StoryModel> getSearchResult(String keyword, int pageNum){
		
		int operation = 0; //SEARCH RESULT 

		return ParserUtils.getListForStoriesJson(getStoriesForKeyword(keyword, pageNum), operation);
	}

    // POST request to get stories based on start/end date
    public static List<StoryModel> getSearchResultByDate(String startdate, String enddate, int pageNum){

        // Uses the plain row parser, so a date reply needs no keywords array and its models get
        // operation 0.
        return ParserUtils.getListFromJson(getStoriesByDate(startdate, enddate, pageNum));
    }


    /**
     * Only the dates are URL-encoded. When the end date encodes to an empty string the enddate
     * field is left out, so a search with only a start date sends startdate, appID and page.
     */
    private static String getStoriesByDate(String startDate, String endDate, int pageNum){

        String encodedStartDate = null;
        String encodedEndDate = null;
        try {
            encodedStartDate = URLEncoder.encode(startDate, "UTF-8");
            encodedEndDate = URLEncoder.encode(endDate, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String api = "bydate";

        String searchURL = STAGING_SERVER_ADDRESS + api; //url
        HttpPost httpPost = new HttpPost(searchURL); //post request

        /* data url encode */
        StringEntity se = null;
        try {
            if(!TextUtils.isEmpty(encodedEndDate)){
            se = new StringEntity(
                    "startdate="+ encodedStartDate + 
                    "&enddate="+ encodedEndDate +
                    "&appID="+ AppProperties.getInstance().getAppId() +
                    "&page="+pageNum
                    );
            }else{
                se = new StringEntity(
                        "startdate="+ encodedStartDate +
                                "&appID="+ AppProperties.getInstance().getAppId() +
                                "&page="+pageNum
                );
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        se.setContentEncoding("UTF-8");
        httpPost.setEntity(se);

        // Execute HTTP Post Request
        String result = null;
        try {
            result = execute(httpPost);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

	/**
	 * Posts to format/search with the encoded keyword as q plus the page number; the reply goes to
	 * getListForStoriesJson, which needs its keywords array.
	 */
	private static String getStoriesForKeyword(String keyword, int pageNum){
		
		String encodeKey = null;
		try {
			encodeKey = URLEncoder.encode(keyword, "UTF-8");

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String api = "format/search";
		
		String searchURL = STAGING_SERVER_ADDRESS + api; //url
		HttpPost httpPost = new HttpPost(searchURL); //post request
		
		/* data url encode */
		StringEntity se = null;
		try {
			se = new StringEntity(
					"q="+ encodeKey + 
					"&appID="+ AppProperties.getInstance().getAppId() +
					"&page="+pageNum
					);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        se.setContentEncoding("UTF-8");
		httpPost.setEntity(se);
		
		// Execute HTTP Post Request
		String result = null;
		try {
			result = execute(httpPost); 
		
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Topic IDs 3001, 3002 and 3003 also send a popular field, mapped in turn to Last24Hours,
	 * ReadThisWeek and SharedThisWeek; any other ID sends appID, topicID and itemCount only. The
	 * ID is sent unencoded.
	 */
	private static String getStoriesForTopic(String CID, int itemCount){
		
		String topicURL = STAGING_SERVER_ADDRESS + "data"; //url
		HttpPost httpPost = new HttpPost(topicURL); //post request
		
		/* data url encode */
		StringEntity se = null;
		try {
			// Popular news items also pass the name of the popular category
			
			if("3001".equals(CID) || "3002".equals(CID) || "3003".equals(CID))
			{
				String categoryName = null;
				if("3001".equals(CID)){
					categoryName = "Last24Hours";
				}else if("3002".equals(CID)){
					categoryName = "ReadThisWeek";
				}else if("3003".equals(CID)){
					categoryName = "SharedThisWeek";
				}
				
				se = new StringEntity(
						"appID="+ AppProperties.getInstance().getAppId() + 
						"&topicID="+ CID +
						"&itemCount="+itemCount+
						"&popular="+categoryName
					);
				
			}else{
				se = new StringEntity(
						"appID="+ AppProperties.getInstance().getAppId() +
						"&topicID="+ CID +
						"&itemCount=" + itemCount
						);	
			}
			
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        se.setContentEncoding("UTF-8");
		httpPost.setEntity(se);
		
		// Execute HTTP Post Request
		String result = null;
		try {
			result = execute(httpPost); 
		
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

    private static String getStoriesForTopics(List<String> CIDList, int itemCount){

        String topicURL = STAGING_SERVER_ADDRESS + "data"; //url
        HttpPost httpPost = new HttpPost(topicURL); //post request

        /* data url encode */
        StringEntity se = null;
        StringBuilder sb = new StringBuilder();
        // Adds one topicID field per ID, each with its own ampersand, so IDs 10 and 20 with
        // itemCount 5 give appID=...&topicID=10&topicID=20&itemCount=5; an empty list sends no
        // topicID at all.
        for(String topicID: CIDList){
            sb.append("&topicID=").append(topicID);
        }
        try {
            se = new StringEntity(
                    "appID="+ AppProperties.getInstance().getAppId() +
                            sb.toString() +
                            "&itemCount=" + itemCount
            );

        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        se.setContentEncoding("UTF-8");
        httpPost.setEntity(se);

        // Execute HTTP Post Request
        String result = null;
        try {
            result = execute(httpPost);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


	
	/**
	 * Send the clicked news item &  time spent details to the server
	 * @param jsonDetail JSON string with the page view details
	 */
	public static void sendStoryStatistic(String jsonDetail) {
		
		String URI = STAGING_SERVER_ADDRESS +"pageview";

		HttpPost httpPost = new HttpPost(URI);
		httpPost.addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpPost.addHeader("Accept-Encoding","gzip, deflate");
		httpPost.addHeader("Accept-Charset","ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		httpPost.addHeader("Connection","Close");
		httpPost.addHeader("Content-Type","application/json; charset=UTF-8");
				
		StringEntity se;
		try {
			se = new StringEntity(jsonDetail, "application/json", "UTF-8");
			se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
	        se.setContentEncoding("UTF-8");
			httpPost.setEntity(se);
			
			try {
				// The reply is discarded and network errors are only printed, so a caller cannot
				// tell whether the page view was recorded.
				execute(httpPost);
			} catch (ClientProtocolException e) {
			    e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e3) {
			e3.printStackTrace();
		}
	}

	/**
	 * The bytes use the platform default charset. A reply without a body gives an empty stream.
	 */
	public static InputStream executeWithLogging(HttpPost request) throws IOException {
	    // IOExceptions from execute reach the caller unchanged.
	    String responseString = execute(request);

	    return new ByteArrayInputStream(responseString != null ? responseString.getBytes() : new byte[0]);
	}

	/**
	 * Reads the request entity once for the log line; a StringEntity gives a fresh stream on each
	 * getContent call, so the body is still sent in full. A new DefaultHttpClient is made per
	 * request. The status is only logged, so an error status still returns its body, and a reply
	 * with no entity gives null. IOExceptions are logged and rethrown.
	 */
	private static String execute(HttpPost request) throws IOException {
	    String requestText = StreamUtils.toString(request.getEntity().getContent());
	    LogFile.d(TAG, "Request: " + request.getURI() + " " + requestText);
	    HttpClient client = new DefaultHttpClient();
	    try {
	    	HttpResponse httpResponse = client.execute(request);

	    	int status = httpResponse.getStatusLine().getStatusCode();
	    	LogFile.d(TAG, "Response: " + status);

	    	HttpEntity responseEntity = httpResponse.getEntity();
	    	return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
	    } catch (IOException e) {
	    	LogFile.d(TAG, "Response: Error " + e.getMessage());
	    	throw e;
	    }
	}
}
