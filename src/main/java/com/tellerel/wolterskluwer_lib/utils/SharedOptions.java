package com.tellerel.wolterskluwer_lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;

import java.util.Calendar;
import java.util.Date;

/**
 * Settings kept in the preferences file named by AppProperties, opened in private mode (0).
 */
public class SharedOptions {
    private final static String TAG = Tag.getTag(SharedOptions.class);

	private static final String HIERARCHY_PREF = "Content_hierarchy";
	public static final String NUM_ARTICLES = "com.tellerel.wolterskluwer_lib.utils.SharedOptions.NUM_ARTICLES";
	private static final String REFRESH_TIME_PREF = "com.tellerel.wolterskluwer_lib.utils.SharedOptions.REFRESH_TIME_PREF";

    // Age in milliseconds after which home data is considered old
    private static final long TWO_HOUR_MILLIS = 2 * 60 * 60 * 1000;

	public static void insertHierarchy(Context context){
		DataBaseUtils dbUtil = new DataBaseUtils(context);
		SharedPreferences session = getPref(context);

		SharedPreferences.Editor editor = session.edit();
		// Records whether the initial topic load succeeded. The database helper is closed only
		// after the flag is committed.
		if(dbUtil.initialTopicsIsSuccess(null)){
			editor.putBoolean(HIERARCHY_PREF, true);
		}else{
			editor.putBoolean(HIERARCHY_PREF, false);
		}
		editor.commit();
		dbUtil.close();
	}
	
	public static boolean isHierarchyInserted(Context context){
		SharedPreferences session = getPref(context);
		return session.getBoolean(HIERARCHY_PREF, false);
	}
	
	public static int getNumArticles(Context context){
		SharedPreferences session = getPref(context);
		//default number of articles is 3
		return session.getInt(NUM_ARTICLES, 3);
	}
	
	public static void setNumArticles(Context context, int numArticles){
		SharedPreferences session = getPref(context);
		// The value is stored as given, with no range check.
		session.edit().putInt(NUM_ARTICLES, numArticles).commit();
	}
	
	private static SharedPreferences getPref(Context context){
		return context.getSharedPreferences(AppProperties.getInstance().getPrefsName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Checks if data is too old and needs to be downloaded from the server.
	 * <p>
	 * Currently set data older than 2 hours is old but initially old to have refresh.
	 * </p>
	 * @return true if needs to download data from server.
	 */
	public static boolean isHomeDataOld(Context context){
		SharedPreferences pref = getPref(context);
		long refreshTime = pref.getLong(REFRESH_TIME_PREF, 0);

        Log.d(TAG, "Is download data time old:" + new Date(refreshTime) + ", current:" + Calendar.getInstance().getTime());

        // Data counts as old when the time is unset or cleared (0), more than 7,200,000 ms in the
        // past, or in the future, as after a clock change. Stored at T, it turns old once now
        // passes T + 7,200,000.
        return refreshTime > System.currentTimeMillis() ||
                refreshTime + TWO_HOUR_MILLIS < System.currentTimeMillis();
	}
	
	public static void setHomeDataOldTime(Context context){
		setHomeDataOldTime(context, false);
	}
	
	/**
	 * clear stores 0, which isHomeDataOld treats as old.
	 */
	public static void setHomeDataOldTime(Context context, boolean clear){
		long setTime = 0;
		if(!clear){
			setTime = System.currentTimeMillis();
		}

        Log.d(TAG, "Set download data time " + new Date(setTime));
		
		getPref(context).edit().
			putLong(REFRESH_TIME_PREF, setTime).commit();
	}
}
